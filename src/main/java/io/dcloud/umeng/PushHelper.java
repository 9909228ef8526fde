/*
 * Configures the push agent for the app. setting installs display options plus handlers for
 * notifications, clicks, pass-through messages, vendor tokens, in-app messages and connection
 * state; registerDevicePush signs the device up with four vendor push channels. Both methods are
 * static and keep no state besides the two constants. UniAarModule.init calls setting and then
 * registerDevicePush right after starting registration. The notification and click handlers call
 * super first, keeping the SDK's default behaviour, and then log the raw message; arrivals raise
 * the badge by one and a dismiss resets it.
 */
package io.dcloud.umeng;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushConnectStateListener;
import com.umeng.message.api.UPushInAppMessageCallback;
import com.umeng.message.api.UPushThirdTokenCallback;
import com.umeng.message.entity.UMessage;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class PushHelper {
    /**
     * UniAarModule sends this action, restricted to the app's own package, after push registration
     * succeeds.
     */
    public static final String UPDATE_STATUS_ACTION = "com.dalrolor.xst.action.UPDATE_STATUS";
    public static final String TAG = "UPushDemo";

    /**
     * The handlers capture mPushAgent, so their badge changes act on the agent passed in here.
     */
    public static void setting(final Context context, final PushAgent mPushAgent) {
         //设置资源包名
        mPushAgent.setResourcePackageName("com.dalrolor.mhls");
        //关闭消息未读数累加功能
        mPushAgent.setDisplayNotificationNumber(0);
        //设置消息回调处理
        UmengMessageHandler messageHandler = new UmengMessageHandler(){
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                //调用super，会展示通知，不调用super，则不展示通知。
                super.dealWithNotificationMessage(context, uMessage);
                Log.i(TAG, "notification receiver:\n" + uMessage.getRaw().toString());
                // Each arrival adds 1 to the badge.
                mPushAgent.changeBadgeNum(1);
            }

            /**
             * 构建通知的回调方法
             */
            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                return super.getNotification(context, uMessage);
            }

            /**
             * 自定义消息的回调方法
             */
            @Override
            public void dealWithCustomMessage(Context context, UMessage uMessage) {
                // Custom messages get the default handling first, then their raw payload is
                // logged.
                super.dealWithCustomMessage(context, uMessage);
                Log.i(TAG, "custom receiver:\n" + uMessage.getRaw().toString());
            }
        };
        mPushAgent.setMessageHandler(messageHandler);

        //设置通知的点击处理
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
            /**
             * 自定义行为的回调处理
             * UmengNotificationClickHandler是在BroadcastReceiver中被调用，
             * 故如果需启动Activity，需添加Intent.FLAG_ACTIVITY_NEW_TASK flag
             */
            @Override
            public void openActivity(Context context, UMessage uMessage) {
                // Each click action keeps the SDK's default by calling super, then logs the raw
                // payload.
                super.openActivity(context, uMessage);
                Log.i(TAG, "click open activity:\n" + uMessage.getRaw().toString());
            }

            /**
             * 打开应用
             */
            @Override
            public void launchApp(Context context, UMessage uMessage) {
                super.launchApp(context, uMessage);
                Log.i(TAG, "click launch app:\n" + uMessage.getRaw().toString());
            }

            /**
             * 打开链接
             */
            @Override
            public void openUrl(Context context, UMessage msg) {
                super.openUrl(context, msg);
                Log.i(TAG, "click open deeplink:\n" + msg.getRaw().toString());
            }

            /**
             * 通知被dismiss的回调方法
             */
            @Override
            public void dismissNotification(Context context, UMessage msg) {
                // Badge example: three arrivals raise it to 3, and dismissing one of them sets it
                // to 0, not 2.
                super.dismissNotification(context, msg);
                Log.i(TAG, "dismissNotification:\n" + msg.getRaw().toString());
                // Dismissing any single notification clears the whole badge.
                mPushAgent.setBadgeNum(0);
            }
        };
        // Click handling is attached after the message handler, on the same agent.
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

        //客户端接收透传消息
        mPushAgent.setPushIntentServiceClass(MyCustomMessageService.class);
        //设置第三方token回调
        mPushAgent.setThirdTokenCallback(new UPushThirdTokenCallback() {
            // Vendor channel tokens are only logged with their channel type; nothing in this code
            // passes them on.
            @Override
            public void onToken(String type, String token) {
                Log.i("UPushDemo   设置厂商Token回调", "push type:" + type + " token:" + token);
            }
        });

        //应用内消息回调设置
        mPushAgent.setInAppMessageCallback(new UPushInAppMessageCallback() {
            // In-app show, click and dismiss events are only logged.
            @Override
            public void onShow(Context context, UMessage msg) {
                Log.i(TAG, "inapp message show:" + msg.getRaw().toString());
            }

            @Override
            public void onClick(Context context, UMessage msg) {
                Log.i(TAG, "inapp message click:" + msg.getRaw().toString());
            }

            @Override
            public void onDismiss(Context context, UMessage msg) {
                Log.i(TAG, "inapp message dismiss:" + msg.getRaw().toString());
            }
        });

        //设置长连接通道【主要用于统计】->在线状态变化回调
        mPushAgent.setConnectStateListener(new UPushConnectStateListener() {
            // Connection changes are only logged, true when connected and false otherwise.
            @Override
            public void onConnectStateChanged(boolean isConnected) {
                Log.i(TAG, "connect state changed: " + isConnected);
            }
        });

    }

    /**
     * Registers four vendor channels in turn; only the second receives the application context,
     * the others get the context passed in.
     */
    public static void registerDevicePush(final Context context) {
        //小米通道
        MiPushRegistar.register(context, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        //华为通道
        HuaWeiRegister.register(context.getApplicationContext());
        //OPPO通道
        OppoRegister.register(context, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");
        //Vivo通道
        VivoRegister.register(context);
    }

}
