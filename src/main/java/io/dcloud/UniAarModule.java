/*
 * Bridges uni-app JavaScript to native push setup and home-screen widgets. initUmeng
 * pre-initialises the push SDK on the calling thread and posts init to the main looper. init
 * registers the device, replies to JS through invokeCallback with the token, and only then binds
 * user_id as an alias. doWgtFun and upWgtFun store the JS-supplied token through SpUtils before
 * any widget is pinned or refreshed. Callback replies are built in invokeCallback as an object
 * with success, message and, when given, data.
 */
package io.dcloud;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.common.UPushNotificationChannel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.umeng.AppSigning;
import io.dcloud.umeng.NotificationPermissionUtil;
import io.dcloud.umeng.PushHelper;

public class UniAarModule extends UniModule {
    private static final String TAG = "UniAarModule";

    /**
     * Returns before registration finishes; the JS callback is invoked later, from the register
     * result inside init.
     */
    @UniJSMethod(uiThread = true)
    public void initUmeng(final String user_id, final UniJSCallback callback) {
        // The three signing-certificate digests are computed only to be written to the log;
        // nothing else reads them.
        String md5 = AppSigning.getMD5(mUniSDKInstance.getContext());
        String sha256 = AppSigning.getSHA256(mUniSDKInstance.getContext());
        String sha1 = AppSigning.getSha1(mUniSDKInstance.getContext());
        Log.i("获取签名MD5值   ", md5);
        Log.i("获取签名sha1值   ", sha1);
        Log.i("获取签名shA256 值   ", sha256);
        // Casts the instance context to Activity, so calling this from a non-Activity context
        // throws ClassCastException before any SDK setup happens.
        NotificationPermissionUtil.requestNotificationPermission((Activity) mUniSDKInstance.getContext());
        UMConfigure.setLogEnabled(true);
        // preInit runs synchronously, while full init is posted below. The post only runs after
        // this method returns; the alias is bound once register has succeeded (see init).
        UMConfigure.preInit(mUniSDKInstance.getContext(), "YOUR_UMENG_APPKEY", "jjyzc_Android");
        // 投递到主线程中异步处理初始化推送
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        // init is static, so the context is read from mUniSDKInstance when the
                        // posted task runs, after initUmeng has already returned.
                        UniAarModule.init(user_id, mUniSDKInstance.getContext(), callback);
                    }
                }
        );
    }

    /**
     * Full SDK init plus push registration, and once registered the alias user_id. The JS callback
     * gets either success with data {user_id, deviceToken} or failure with the code and
     * description folded into message.
     */
    public static void init(final String user_id, Context context, final UniJSCallback callback) {
        // Full initialisation runs here, before the agent is fetched and register is called.
        UMConfigure.init(context, "YOUR_UMENG_APPKEY", "jjyzc_Android"
                , UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");

        UPushNotificationChannel.getDefaultMode(context);
        UPushNotificationChannel.getSilenceMode(context);

        // setting and registerDevicePush below are called after register in this method whatever
        // its outcome; they do not wait for onSuccess or onFailure.
        PushAgent mPushAgent = PushAgent.getInstance(context);
        //注册推送服务，每次调用register方法都会回调该接口
        mPushAgent.register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i("UPushDemo", "deviceToken: " + deviceToken);
                // 发送广播通知APP更新 UI
                Intent updateIntent = new Intent(PushHelper.UPDATE_STATUS_ACTION);
                // setPackage limits delivery to receivers in this app's own package.
                updateIntent.setPackage(context.getPackageName());
                // The broadcast carries PushHelper.UPDATE_STATUS_ACTION with no extras, so
                // receivers learn only that registration succeeded.
                context.sendBroadcast(updateIntent);
                JSONObject info = new JSONObject();
                info.put("user_id", user_id);
                info.put("deviceToken", deviceToken);
                // For user_id "42" and token "abc", JS receives {success:true, message:"推送注册成功",
                // data:{user_id:"42", deviceToken:"abc"}}. This reply is sent before the alias is
                // requested.
                invokeCallback(callback, true, "推送注册成功", info);
                //开启推送并设置注册的回调处理
                PushAgent.getInstance(context).onAppStart();
                // The alias needs the registered device, so it is asked for only now. The alias
                // type is the literal "user_id" and the alias value is the caller's id.
                PushAgent.getInstance(context).addAlias(user_id, "user_id", new UPushAliasCallback() {
                    @Override
                    public void onMessage(boolean isSuccess, String message) {
                        // 别名设置成功或失败，message为别名设置结果信息
                        if (isSuccess) {
                            // 别名与设备关联成功
                            Log.d("UPushDemo", "别名设置成功：" + user_id);
                        } else {
                            // An alias failure is only logged; JS has already been told
                            // registration succeeded and hears nothing about the alias.
                            Log.e("UPushDemo", "别名设置失败：" + user_id + ", " + message);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String code, String desc) {
                Log.e("UPushDemo", "register failed! code:" + code + ",desc:" + desc);
                // On failure the reply has no data field: success is false and message joins code
                // and description with a comma, e.g. code "A" and desc "B" give "推送注册失败: A, B".
                invokeCallback(callback, false, "推送注册失败: " + code + ", " + desc);
            }
        });
        // setting installs the notification, click and other handlers on this same agent, then
        // registerDevicePush adds the vendor channels.
        PushHelper.setting(context, mPushAgent);
        PushHelper.registerDevicePush(context);
    }

    /**
     * type selects the widget to pin: 2 and 3 pick MyAppWidget2 and MyAppWidget3, while 1 and any
     * other value, e.g. 0 or 7, pick MyAppWidget1. Each branch resets the chosen class's static
     * flags before the request, and token is passed on for requestAddWidget to store.
     */
    @UniJSMethod(uiThread = true)
    public void doWgtFun(final int type, String token, final UniJSCallback callback) {
        Context context;
        switch (type) {
            case 1:
                context = mUniSDKInstance.getContext();
                // 申请添加 Widget1
                // 检查并引导用户开启后台权限（尤其是MIUI系统）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//33
                    openXiaomiPermission(context);
                }
                MyAppWidget1.isRATE = false;
                MyAppWidget1.isNEWS = false;
                requestAddWidget(context, MyAppWidget1.class, true, token, callback);
                break;
            case 2:
                context = mUniSDKInstance.getContext();
                // 申请添加 Widget2
                // 检查并引导用户开启后台权限（尤其是MIUI系统）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//33
                    openXiaomiPermission(context);
                }
                // MyAppWidget2 has only isRATE reset here, while the branches for the other two
                // classes also reset isNEWS.
                MyAppWidget2.isRATE = false;
                requestAddWidget(context, MyAppWidget2.class, true, token, callback);
                break;
            case 3:
                context = mUniSDKInstance.getContext();
                // 申请添加 Widget3
                // 检查并引导用户开启后台权限（尤其是MIUI系统）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//33
                    openXiaomiPermission(context);
                }
                MyAppWidget3.isRATE = false;
                MyAppWidget3.isNEWS = false;
                requestAddWidget(context, MyAppWidget3.class, true, token, callback);
                break;
            default:
                context = mUniSDKInstance.getContext();
                // 申请添加 Widget1
                // 检查并引导用户开启后台权限（尤其是MIUI系统）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//33
                    openXiaomiPermission(context);
                }
                MyAppWidget1.isRATE = false;
                MyAppWidget1.isNEWS = false;
                requestAddWidget(context, MyAppWidget1.class, true, token, callback);
                break;
        }

    }

    /**
     * 引导用户开启后台运行权限（针对MIUI系统）
     */
    private void openXiaomiPermission(Context context) {
        // On devices that fail isXiaomiDevice this method does nothing. The battery-optimisation
        // state is read before any screen is opened.
        boolean isXiaomi = isXiaomiDevice();

        try {
            if (isXiaomi) {
                boolean isIgnoringBatteryOptimizations = isIgnoringBatteryOptimizations(context);

                // 通过系统设置页面引导用户开启后台权限
                Intent intent = new Intent();
                intent.setAction("miui.intent.action.OP_AUTO_START");
                // If no activity handles this action, startActivity throws, the catch shows a
                // toast, and the battery-optimisation request below is skipped as well.
                context.startActivity(intent);
                // Only an app not yet exempt from battery optimisation gets the second request,
                // which carries a package: URI naming this app.
                if (!isIgnoringBatteryOptimizations) {
                    // 应用在电池优化中，引导用户将应用加入省电白名单
                    Intent intent2 = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent2.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent2);
                }
            }
        } catch (Exception e) {
            // Any exception from either launch ends here with a short toast; nothing is reported
            // to JS.
            Toast.makeText(context, "请手动开启后台权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检查应用是否加入了省电白名单
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // PowerManager.isIgnoringBatteryOptimizations exists from API 23; within this class it is
        // reached only through openXiaomiPermission, which doWgtFun calls only on API 33 and
        // above.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * 检查当前设备是否为小米设备
     *
     * @return 是否为小米设备
     */
    public static boolean isXiaomiDevice() {
        // equalsIgnoreCase on the literal does not throw on a null Build field, and case is
        // ignored, so an all-capitals manufacturer still matches. A match on either manufacturer
        // or brand is enough.
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;

        // 检查设备的制造商和品牌是否与小米相关
        return "Xiaomi".equalsIgnoreCase(manufacturer) ||
                "Redmi".equalsIgnoreCase(manufacturer) ||
                "Xiaomi".equalsIgnoreCase(brand) ||
                "Redmi".equalsIgnoreCase(brand);

    }

    /**
     * The token is saved first on any API level. The pin request is made only on API 26+, with
     * autoConfirm true, and when the launcher supports pinning; otherwise the call ends after
     * saving. No reply is sent to JS from here.
     */
    public void requestAddWidget(Context context, Class<?> widgetClass, boolean autoConfirm, String token, final UniJSCallback callback) {
        // SpUtils is initialised with the module's own context rather than the context parameter.
        SpUtils.init(mUniSDKInstance.getContext());
        SpUtils.setToken(token);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//26
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, widgetClass);
            // Android 8.0+ 系统提供官方的添加小部件弹窗
            if (autoConfirm) {
                if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                    // Both the configuration bundle and the success callback are null, so the app
                    // is not told whether the user accepted the pin.
                    appWidgetManager.requestPinAppWidget(widget, null, null);
                }
            }
        }
    }


    /**
     * Stores the token, then refreshes the three widget classes in the order 1, 2, 3; no reply
     * goes back to JS.
     */
    @UniJSMethod(uiThread = true)
    public void upWgtFun(String token, final UniJSCallback callback) {
        SpUtils.init(mUniSDKInstance.getContext());
        SpUtils.setToken(token);
        updateAllWidgets(mUniSDKInstance.getContext());
    }

    private void updateAllWidgets(Context context) {
        MyAppWidget1.updateAll(context);
        MyAppWidget2.updateAll(context);
        MyAppWidget3.updateAll(context);
    }

    /**
     * Refreshes by explicit broadcast instead of updateAll: setting the component sends each
     * ACTION_WIDGET_UPDATE intent only to that widget class's receiver.
     */
    private void updateAllWidgets1(Context context) {
        Intent intent = new Intent(MyAppWidget1.ACTION_WIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, MyAppWidget1.class));
        context.sendBroadcast(intent);
        intent = new Intent(MyAppWidget2.ACTION_WIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, MyAppWidget2.class));
        context.sendBroadcast(intent);
        intent = new Intent(MyAppWidget3.ACTION_WIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, MyAppWidget3.class));
        context.sendBroadcast(intent);
    }


    /**
     * Only passes the instance context to MyApplicationUtil.setInstance; callback is not invoked.
     */
    @UniJSMethod(uiThread = true)
    public void taobaoLogin(final UniJSCallback callback) {
        MyApplicationUtil.setInstance(mUniSDKInstance.getContext());
    }

    /**
     * JS回调助手
     * <p>
     * 作用：
     * 1. 统一包装回调数据格式，确保前端接收的数据结构一致。
     * 2. 通过回调函数将结果传递给前端 JavaScript。
     * <p>
     * 数据格式：
     * 前端将收到一个 JSON 对象，包含 "success"（布尔值）和 "message"（字符串）字段。
     *
     * @param callback 前端传递的回调函数
     * @param success  操作是否成功
     * @param message  提示信息
     */
    private static void invokeCallback(UniJSCallback callback, boolean success, String message) {
        // Delegates with null data, so the reply carries only success and message.
        invokeCallback(callback, success, message, null);
    }

    /**
     * JS回调助手
     * <p>
     * 作用：
     * 1. 统一包装回调数据格式，确保前端接收的数据结构一致。
     * 2. 通过回调函数将结果传递给前端 JavaScript。
     * <p>
     * 数据格式：
     * 前端将收到一个 JSON 对象，包含 "success"（布尔值）和 "message"（字符串）字段。
     * 如果 `data` 不为空，还会包含一个 "data" 字段。
     *
     * @param callback 前端传递的回调函数
     * @param success  操作是否成功
     * @param message  提示信息
     * @param data     可选的附加数据
     */
    private static void invokeCallback(UniJSCallback callback, boolean success, String message, JSONObject data) {
        // A null callback drops the reply silently, before any object is built.
        if (callback == null) return;

        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("message", message);

            if (data != null) {
                result.put("data", data);
            }

            // JS receives the object itself, e.g. {success:false, message:"..."} with no data key
            // when data was null.
            callback.invoke(result); // 调用前端传递的回调

        } catch (JSONException e) {
            // On a JSONException JS receives a plain string instead of the object, so the JS side
            // can see two reply shapes.
            callback.invoke("回调处理失败");
            Log.e(TAG, "回调处理失败: " + e.getMessage());
        }
    }
}
