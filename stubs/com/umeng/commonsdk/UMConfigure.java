// Stand-in for the Umeng common SDK's UMConfigure: keeps the app key, channel and push secret that
// init gives, where the push agent reads them when it registers.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final String PREFS = "umeng_config";
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** Only records the call; nothing is started before init. */
    public static void preInit(Context context, String appKey, String channel) {
        if (logEnabled) Log.i("UMConfigure", "preInit appkey=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("appkey", appKey)
                .putString("channel", channel)
                .putString("secret", pushSecret)
                .apply();
        if (logEnabled) Log.i("UMConfigure", "init appkey=" + appKey + " deviceType=" + deviceType);
    }
}
