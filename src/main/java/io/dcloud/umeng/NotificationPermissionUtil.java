/*
 * Asks for the notification permission only where it is a runtime permission and has not yet been
 * granted; on older releases, or once granted, the call does nothing.
 */
package io.dcloud.umeng;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * From API 33 on, posting notifications needs the runtime permission POST_NOTIFICATIONS.
 */
public class NotificationPermissionUtil {
    public static final int REQUEST_CODE = 1001;

    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The user's answer comes back to the activity's onRequestPermissionsResult with
            // REQUEST_CODE.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }
}
