package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolor.mhls.R;

import io.dcloud.api.WidgetApiServer;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host example, run under Robolectric by the README's command (its name matches no test
 * pattern, so the test run leaves it out). It does the uni-app host's and the launcher's part:
 * starts the stand-in API, opens the host activity, calls the module as JS would with the user id
 * and token given as -Dexample.user and -Dexample.token, places the widgets whose pinning was asked
 * and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        String user = System.getProperty("example.user", "42");
        String token = System.getProperty("example.token", "tok-3");
        WidgetApiServer api = WidgetApiServer.start(0, "stubs/widget-api-data.json");
        System.setProperty("widget.api.url", api.baseUrl());
        System.out.println("API stand-in at " + api.baseUrl());

        Activity host = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        UniAarModule module = new UniAarModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        UniJSCallback print = data -> System.out.println("JS callback: " + data);

        module.initUmeng(user, print);
        shadowOf(Looper.getMainLooper()).idle();

        AppWidgetManager pinRequests = AppWidgetManager.getInstance(host);
        shadowOf(pinRequests).setRequestPinAppWidgetSupported(true);
        for (int type = 1; type <= 3; type++) {
            module.doWgtFun(type, token, print);
        }

        // The launcher places each widget whose pinning was asked.
        AppWidgetManager launcher = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        Class<?>[] widgets = {MyAppWidget1.class, MyAppWidget2.class, MyAppWidget3.class};
        int[] layouts = {R.layout.widget_layout1, R.layout.widget_layout2, R.layout.widget_layout3};
        int[] placed = new int[widgets.length];
        for (int i = 0; i < widgets.length; i++) {
            if (pinRequests.getAppWidgetIds(new ComponentName(host, widgets[i])).length > 0) {
                placed[i] = shadowOf(launcher).createWidget(widgets[i].asSubclass(AppWidgetProvider.class), layouts[i]);
            }
        }

        // The widgets load on their own threads and deliver on the main looper.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < widgets.length; i++) {
            if (placed[i] != 0) {
                StringBuilder shown = new StringBuilder();
                collectTexts(shadowOf(launcher).getViewFor(placed[i]), shown);
                System.out.println(widgets[i].getSimpleName() + " shows:" + shown);
            }
        }
        api.stop();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(' ').append(((TextView) view).getText()).append(" |");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
