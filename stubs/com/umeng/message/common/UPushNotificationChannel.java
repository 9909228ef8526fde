// Stand-in for the Umeng push SDK's notification channels: creates the default and the silent
// channel (API 26+) and gives their ids.
package com.umeng.message.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class UPushNotificationChannel {
    public static final String DEFAULT_ID = "upush_default";
    public static final String SILENCE_ID = "upush_silence";

    public static String getDefaultMode(Context context) {
        return create(context, DEFAULT_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT, false);
    }

    public static String getSilenceMode(Context context) {
        return create(context, SILENCE_ID, "Push (silent)", NotificationManager.IMPORTANCE_LOW, true);
    }

    private static String create(Context context, String id, String name, int importance, boolean silent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            if (silent) {
                channel.setSound(null, null);
                channel.enableVibration(false);
            }
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return id;
    }
}
