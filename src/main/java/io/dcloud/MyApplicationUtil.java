package io.dcloud;

import android.content.Context;

/**
 * Keeps the app's context for code that has none of its own. The application context is kept,
 * so no activity is held after it closes.
 */
public class MyApplicationUtil {
    private static Context instance;

    public static void setInstance(Context context) {
        instance = context.getApplicationContext();
    }

    public static Context getInstance() {
        return instance;
    }
}
