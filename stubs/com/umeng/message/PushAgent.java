// Stand-in for the Umeng push SDK's PushAgent: registers the device (token derived from the app
// key and the device), binds aliases, keeps the launcher badge, holds the handlers and callbacks,
// and, through deliver(), plays the push server's part of handing a message to them. Results
// that arrive asynchronously in the real SDK are posted to the main looper.
package com.umeng.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushConnectStateListener;
import com.umeng.message.api.UPushInAppMessageCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushThirdTokenCallback;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean serviceReachable = true;
    private String deviceToken;
    private int badge;
    private String resourcePackageName;
    private int displayNotificationNumber;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();
    private Class<? extends UmengMessageService> pushIntentServiceClass;
    private UPushThirdTokenCallback thirdTokenCallback;
    private UPushInAppMessageCallback inAppMessageCallback;
    private UPushConnectStateListener connectStateListener;

    private PushAgent(Context appContext) {
        context = appContext;
    }

    /** One agent per application. */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new PushAgent(app);
        return instance;
    }

    /** Test switch: with false, the push service can't be reached and register fails. */
    public void setServiceReachable(boolean reachable) {
        serviceReachable = reachable;
    }

    /**
     * Unlike the Umeng SDK, whose device token comes from its push server, this stub answers on
     * the main looper with a SHA-256 digest of the app key and the device. It fails only when
     * UMConfigure.init stored no app key or setServiceReachable(false) was called.
     */
    public void register(final UPushRegisterCallback callback) {
        final String appKey = context.getSharedPreferences(UMConfigure.PREFS, Context.MODE_PRIVATE)
                .getString("appkey", null);
        main.post(() -> {
            if (TextUtils.isEmpty(appKey)) {
                callback.onFailure("-1", "no app key, UMConfigure.init not called");
                return;
            }
            if (!serviceReachable) {
                callback.onFailure("-2", "push service unreachable");
                if (connectStateListener != null) connectStateListener.onConnectStateChanged(false);
                return;
            }
            deviceToken = deviceDigest(appKey);
            callback.onSuccess(deviceToken);
            if (connectStateListener != null) connectStateListener.onConnectStateChanged(true);
        });
    }

    /** Binds the alias to the registered device; a device that has not registered yet is refused. */
    public void addAlias(final String alias, final String type, final UPushAliasCallback callback) {
        final String token = deviceToken;
        main.post(() -> {
            if (callback == null) return;
            if (token == null) callback.onMessage(false, "device not registered");
            else callback.onMessage(true, type + ":" + alias + " -> " + token);
        });
    }

    /**
     * Only logs here. In the Umeng SDK, onAppStart reports the app's start to the push service for
     * its daily-active statistics.
     */
    public void onAppStart() {
        Log.i(TAG, "app start, token " + deviceToken);
    }

    public void setResourcePackageName(String packageName) {
        resourcePackageName = packageName;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public void changeBadgeNum(int delta) {
        setBadgeNum(badge + delta);
    }

    /** Sets the launcher badge through the launchers' badge broadcast. */
    public void setBadgeNum(int number) {
        badge = Math.max(0, number);
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badge);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void setPushIntentServiceClass(Class<? extends UmengMessageService> serviceClass) {
        pushIntentServiceClass = serviceClass;
    }

    public void setThirdTokenCallback(UPushThirdTokenCallback callback) {
        thirdTokenCallback = callback;
    }

    public void setInAppMessageCallback(UPushInAppMessageCallback callback) {
        inAppMessageCallback = callback;
    }

    public void setConnectStateListener(UPushConnectStateListener listener) {
        connectStateListener = listener;
    }

    /** For the vendor channels: on a device of one of the makers, reports the channel's token. */
    public void registerVendorChannel(final String type, String appId, String... makers) {
        for (String maker : makers) {
            if (maker.equalsIgnoreCase(Build.MANUFACTURER) || maker.equalsIgnoreCase(Build.BRAND)) {
                final String token = deviceDigest(type + "/" + appId);
                main.post(() -> {
                    if (thirdTokenCallback != null) thirdTokenCallback.onToken(type, token);
                });
                return;
            }
        }
    }

    /**
     * The push server's part: hands the message (JSON) to the handlers as kind "notification",
     * "custom" (also started on the push-intent service), "click", "dismiss" or "inapp".
     */
    public void deliver(final String kind, final String json) throws JSONException {
        final UMessage msg = new UMessage(new JSONObject(json));
        main.post(() -> {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            switch (kind) {
                case "notification":
                    messageHandler.dealWithNotificationMessage(context, msg);
                    break;
                case "custom":
                    messageHandler.dealWithCustomMessage(context, msg);
                    if (pushIntentServiceClass != null) {
                        context.startService(new Intent(context, pushIntentServiceClass)
                                .putExtra(UmengMessageService.EXTRA_BODY, json));
                    }
                    break;
                case "click":
                    nm.cancel(msg.msg_id.hashCode());
                    if ("go_url".equals(msg.after_open)) clickHandler.openUrl(context, msg);
                    else if ("go_activity".equals(msg.after_open)) clickHandler.openActivity(context, msg);
                    else clickHandler.launchApp(context, msg);
                    break;
                case "dismiss":
                    nm.cancel(msg.msg_id.hashCode());
                    clickHandler.dismissNotification(context, msg);
                    break;
                case "inapp":
                    if (inAppMessageCallback != null) inAppMessageCallback.onShow(context, msg);
                    break;
                default:
                    Log.w(TAG, "unknown message kind: " + kind);
            }
        });
    }

    private String deviceDigest(String seed) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "/" + Build.FINGERPRINT;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((seed + "/" + device).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
