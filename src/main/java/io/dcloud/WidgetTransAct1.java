/*
 * Short-lived activity: reads the "tab" extra, saves it as select_tag in the widget_sp1
 * preferences, refreshes MyAppWidget1 and finishes.
 */
package io.dcloud;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;

public class WidgetTransAct1 extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // 1) 读取 tab 参数
        String tab = getIntent().getStringExtra("tab");
        // 2) 写入 SharedPreferences
        getSharedPreferences("widget_sp1", MODE_PRIVATE)
                .edit().putString("select_tag", tab).apply();
        // 3) 立即刷新 MyAppWidget1 小部件
        AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, MyAppWidget1.class));
        // apply updates the in-memory preferences at once, so a refresh that reads widget_sp1
        // already sees the new tab.
        MyAppWidget1.updateAll(this);
        finish();
    }

}
