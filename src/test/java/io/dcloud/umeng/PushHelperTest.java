/*
 * Checks the handlers that PushHelper.setting installs on the PushAgent stub. Messages are pushed
 * in through the stub's deliver and run by idling the main looper. The test then inspects shown
 * notifications, badge broadcasts, started activities and the custom-message service.
 */
package io.dcloud.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.WidgetTransAct1;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest {
    private Application app;
    private PushAgent agent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        agent = PushAgent.getInstance(app);
        // Each test gets a new application and so a new agent, so the handlers and the badge start
        // from scratch.
        PushHelper.setting(app, agent);
    }

    private void deliver(String kind, String json) throws Exception {
        agent.deliver(kind, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int badge() {
        // Returns the badge_count of the last badge broadcast sent, since later ones overwrite
        // earlier ones. -1 means none was sent.
        int badge = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent.getIntExtra("badge_count", -1);
            }
        }
        return badge;
    }

    @Test
    public void notificationIsShownAndCountedOnTheBadgeUntilDismissed() throws Exception {
        String first = "{\"msg_id\":\"m1\",\"title\":\"Rates\",\"text\":\"USD up\"}";
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        deliver("notification", first);
        assertEquals(1, nm.size());
        assertEquals("Rates", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, badge());

        deliver("notification", "{\"msg_id\":\"m2\",\"title\":\"News\"}");
        assertEquals(2, badge());

        // Dismissing m1 cancels its notification and leaves m2's. Yet the badge drops from 2 to 0
        // rather than 1, so dismissal clears the badge instead of counting it down.
        deliver("dismiss", first);
        assertEquals(1, nm.size());
        assertEquals(0, badge());
    }

    @Test
    public void clickOpensWhatTheMessageNames() throws Exception {
        // after_open picks the click handler's action: go_url opens the url field as ACTION_VIEW,
        // go_activity starts the named class, and any other value launches the app.
        deliver("click", "{\"msg_id\":\"m1\",\"after_open\":\"go_url\",\"url\":\"https://example.com/news/7\"}");
        Intent url = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/news/7", url.getDataString());

        deliver("click", "{\"msg_id\":\"m2\",\"after_open\":\"go_activity\",\"activity\":\"io.dcloud.WidgetTransAct1\"}");
        assertEquals(WidgetTransAct1.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        deliver("click", "{\"msg_id\":\"m3\",\"after_open\":\"go_app\"}");
        assertEquals(PandoraEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customMessageReachesMyCustomMessageService() throws Exception {
        deliver("custom", "{\"msg_id\":\"c1\",\"custom\":\"refresh\"}");

        // The stub starts the service set through setPushIntentServiceClass, with the raw JSON as
        // the body extra. Robolectric only records startService, so the test creates and runs that
        // service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyCustomMessageService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyCustomMessageService.class, started).create().startCommand(0, 1);
        // MyCustomMessageService logs the body under PushHelper.TAG.
        assertTrue(ShadowLog.getLogsForTag(PushHelper.TAG).stream().anyMatch(
                l -> l.msg.startsWith("custom service receiver:") && l.msg.contains("\"custom\":\"refresh\"")));
    }
}
