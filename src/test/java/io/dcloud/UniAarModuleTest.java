/*
 * Drives UniAarModule's entry points inside a Robolectric PandoraEntryActivity: initUmeng against
 * the PushAgent stub, doWgtFun and upWgtFun against the widget manager, plus taobaoLogin and
 * WXEntryActivity. Before each test the local API server is given fresh data and a new module is
 * bound to a UniSDKInstance on that activity. The module's callback answers are collected in
 * answers, and posted work is run by idling the main looper before anything is asserted.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dalrolor.mhls.R;
import com.dalrolor.mhls.wxapi.WXEntryActivity;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.umeng.PushHelper;

@RunWith(RobolectricTestRunner.class)
public class UniAarModuleTest {
    private Activity activity;
    private UniAarModule module;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WidgetTestSupport.startApi();
        activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        module = new UniAarModule();
        // Binds the module to this activity, so the activities it starts show up in
        // shadowOf(activity).
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private static boolean logged(String tag, String text) {
        // True if any line logged under the tag contains the text. ShadowLog holds the lines
        // logged in the current test.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private int[] placed(Class<?> widget) {
        return AppWidgetManager.getInstance(activity).getAppWidgetIds(new ComponentName(activity, widget));
    }

    @Test
    public void initUmengRegistersBindsAliasAndTellsTheApp() {
        List<Intent> updates = new ArrayList<>();
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(PushHelper.UPDATE_STATUS_ACTION), Context.RECEIVER_NOT_EXPORTED);

        // Registration and alias binding are posted to the main looper by the PushAgent stub, so
        // idle() must run before answers holds anything.
        module.initUmeng("42", answers::add);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject answer = (JSONObject) answers.get(0);
        assertTrue(answer.getBooleanValue("success"));
        assertEquals("推送注册成功", answer.getString("message"));
        assertEquals("42", answer.getJSONObject("data").getString("user_id"));
        // The token is the stub's hex SHA-256 digest, so only that it is non-empty is checked.
        assertFalse(answer.getJSONObject("data").getString("deviceToken").isEmpty());
        // the alias is asked for once the device has registered, so the push service binds it
        assertTrue(logged("UPushDemo", "别名设置成功：42"));
        // Robolectric hands a broadcast to every matching receiver whatever package it names
        assertEquals(1, updates.size());
        assertEquals(activity.getPackageName(), updates.get(0).getPackage());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void initUmengAnswersFailureWhenRegistrationIsRefused() {
        // getInstance keeps one agent per application context, so this switch reaches the agent
        // initUmeng uses. The fresh application of the next test gets a new, reachable agent.
        PushAgent.getInstance(activity).setServiceReachable(false);

        module.initUmeng("42", answers::add);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject answer = (JSONObject) answers.get(0);
        assertFalse(answer.getBooleanValue("success"));
        // The stub fails with code -2 and its own text, so the message is expected as the prefix,
        // then the code, a comma and the text.
        assertTrue(answer.getString("message").matches("推送注册失败: \\S+, .+"));
        assertNull(answer.get("data"));
        assertFalse(logged("UPushDemo", "别名设置成功"));
    }

    @Test
    public void doWgtFunStoresTokenPinsWidget2AndGuidesXiaomiPermissions() {
        // With manufacturer Xiaomi, doWgtFun also opens the battery optimization request and the
        // MIUI auto-start screen. The pin request only places a widget when pinning support is
        // switched on.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(AppWidgetManager.getInstance(activity)).setRequestPinAppWidgetSupported(true);

        module.doWgtFun(2, "tok", null);

        assertEquals("tok", SpUtils.getToken());
        assertEquals(1, placed(MyAppWidget2.class).length);
        // getNextStartedActivity gives the latest first
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.dalrolor.mhls", battery.getDataString());
        // Given the newest-first order, this was started before the battery request.
        assertEquals("miui.intent.action.OP_AUTO_START", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void doWgtFunOtherTypePinsWidget1AndOpensNoScreenOffXiaomi() {
        shadowOf(AppWidgetManager.getInstance(activity)).setRequestPinAppWidgetSupported(true);

        // Type 9 falls to MyAppWidget1, and with no Xiaomi manufacturer set, no permission screen
        // is started.
        module.doWgtFun(9, "tok", null);

        assertEquals(1, placed(MyAppWidget1.class).length);
        assertEquals(0, placed(MyAppWidget2.class).length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upWgtFunRefreshesPlacedWidgetsWithNewToken() {
        AppWidgetManager awm = AppWidgetManager.getInstance(activity);
        int id = shadowOf(awm).createWidget(MyAppWidget1.class, R.layout.widget_layout1);
        // The freshly placed widget shows the not-logged-in image. For it to hide, upWgtFun must
        // store the token and refresh this same placed widget.
        assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.iv_no_login).getVisibility());

        module.upWgtFun("tok-3", null);

        assertEquals("tok-3", SpUtils.getToken());
        assertEquals(View.GONE, shadowOf(awm).getViewFor(id).findViewById(R.id.iv_no_login).getVisibility());
    }

    @Test
    public void taobaoLoginHandsContextOn() {
        module.taobaoLogin(null);

        // Checked by identity: taobaoLogin hands the activity's application context to
        // MyApplicationUtil.
        assertSame(activity.getApplicationContext(), MyApplicationUtil.getInstance());
    }

    @Test
    public void wxEntryActivityStartsAndCloses() {
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).create().get();

        // Already finishing right after create, so WXEntryActivity finishes itself in onCreate.
        assertTrue(wx.isFinishing());
    }
}
