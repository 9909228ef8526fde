/*
 * Drives a home-screen widget with a rate tab and a share tab, keeping the chosen tab in
 * SharedPreferences. Clicks on the widget come back as broadcasts to onReceive, which stores the
 * tab or starts a refresh and then calls updateAll. updateAll builds one RemoteViews, pushes it as
 * a partial update, and starts a thread that either makes two chained NetWork requests for rates
 * or draws a QR bitmap. A refresh click also spins the update icon for 600 ms by broadcasting a
 * rotation angle to this provider for each frame. Each rotated frame is cached in an LruCache
 * keyed by prefix and angle, and the cache is purged 500 ms after the spin ends; the static fields
 * are shared by every receiver instance in the process.
 */
package io.dcloud;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrolor.mhls.R;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidget2 extends AppWidgetProvider {

    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    public static final String ACTION_WIDGET_INTENT = "io.dcloud.ACTION_WIDGET_INTENT_ADD";
    /**
     * The value equals the literal case label in onReceive, so the two must change together.
     */
    private static final String ACTION_ROTATE_UPDATE = "ACTION_ROTATE_UPDATE";
    // 本地化存储键
    private static final String SP_WIDGET = "widget_sp2";
    /**
     * Holds "RATE" or "SHARE"; when the key is absent updateAll treats the tab as RATE.
     */
    private static final String KEY_SELECT = "select_tag2";

    // 颜色定义
    private static final int COLOR_BLUE = 0xFF4780FF;
    /**
     * The selected tab's label is drawn in blue and the other in gray.
     */
    private static final int COLOR_GRAY = 0xFF8E9499;

    // 防抖动时间
    private static final int CLICK_DELAY = 1000;


    /**
     * Source images for the spin, loaded from ic_switch and ic_update and loaded again in
     * updateWidgetRotation whenever they are null or recycled.
     */
    private static Bitmap originalSwitchBitmap = null;
    private static Bitmap originalUpdateBitmap = null;

    // 控制点击频率
    private static long lastUpdateClickTime = 0;

    // 缓存管理器
    private static LruCache<String, Bitmap> rotationCache;

    static {
        // The budget is an eighth of the heap limit in KB; for example, a 256 MB limit gives
        // 262144 KB / 8 = 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        rotationCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in KB to match the budget's unit; a 96x96 ARGB_8888 frame
                // counts as 96*96*4/1024 = 36.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());


    /**
     * Ignores appWidgetIds, because updateAll looks up every instance of this provider itself.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAll(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts, for example routing the
        // update action to onUpdate; only then are the custom actions below matched.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (action == null) return;

        // 记录时间防抖动
        long currentTime = System.currentTimeMillis();

        // The editor is applied after the switch. apply changes the in-memory preferences at once,
        // so updateAll at the end reads the new tab straight back.
        SharedPreferences sp = context.getSharedPreferences(SP_WIDGET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        boolean needUpdate = false;

        switch (action) {
            case "ACTION_UPDATE2":
                // 检查防抖动
                if (currentTime - lastUpdateClickTime < CLICK_DELAY) {
                    Log.d("Widget1", "Update click too fast or animating, skip");
                    return;
                }
                // Only accepted clicks move the timestamp. With clicks at 0, 400 and 1100 ms, the
                // one at 400 is dropped (400 < 1000) and the one at 1100 passes (1100 >= 1000).
                lastUpdateClickTime = currentTime;
                // Clearing the flag makes updateAll request rates again even after an earlier load
                // succeeded.
                isRATE = false;

                // 刷新数据并开始更新按钮旋转动画
                updateAll(context);
                // The extra carries only the first widget id, which updateAll set, so only that
                // instance spins; 0 means the extra is missing and no spin runs.
                int updateWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                if (updateWidgetId != 0) {
                    startUpdateRotationAnimation(context, updateWidgetId);
                }

                break;

            case "ACTION_ROTATE_UPDATE":
                // 处理更新按钮旋转动画
                int updateRotateWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                float updateRotation = intent.getFloatExtra("rotation", 0);

                if (updateRotateWidgetId != 0) {
                    // Passing false selects the update icon and its "update_" cache keys.
                    updateWidgetRotation(context, updateRotateWidgetId, updateRotation, false);
                }
                break;

            case "ACTION_RATE2":
                // Only the stored tab changes here; the redraw happens after apply, at the end of
                // the method.
                editor.putString(KEY_SELECT, "RATE");
                needUpdate = true;
                break;

            case "ACTION_SHARE2":
                editor.putString(KEY_SELECT, "SHARE");
                needUpdate = true;
                break;


        }


        editor.apply();

        if (needUpdate) {
            updateAll(context);
        }
    }

    /**
     * Frames are broadcast instead of drawn here, so each one passes through onReceive and
     * updateWidgetRotation. The angle is elapsed/600*360, so at 300 ms it is 180°; posting every
     * 16 ms yields about 38 frames.
     */
    private void startUpdateRotationAnimation(final Context context, final int appWidgetId) {
        final int DURATION = 600;
        final int INTERVAL = 16;

        final long startTime = SystemClock.uptimeMillis();
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                long elapsed = now - startTime;
                // Clamping makes the last frame exactly 360°, and the frame after progress reaches
                // 1 stops the loop.
                float progress = Math.min(1.0f, elapsed / (float) DURATION);

                float rotation = progress * 360f;

                // 发送广播更新旋转
                Intent rotateIntent = new Intent(context, MyAppWidget2.class);
                rotateIntent.setAction(ACTION_ROTATE_UPDATE);
                rotateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                rotateIntent.putExtra("rotation", rotation);
                context.sendBroadcast(rotateIntent);

                // After the final frame, the reset call redraws iv_update from ic_update at 0°,
                // and the purge targets "update_" keys.
                if (progress < 1.0f) {
                    // Reposts the same Runnable, so start time, widget id and context carry over
                    // to every frame.
                    handler.postDelayed(this, INTERVAL);
                } else {
                    // 动画结束，恢复初始状态
                    updateWidgetRotation(context, appWidgetId, 0, false);
                    clearAnimationCache(false);
                }
            }
        });
    }

    // 清除动画缓存
    private void clearAnimationCache(boolean isSwitch) {
        // Runs 500 ms later on the main thread, after the reset frame has been pushed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (rotationCache != null) {
                String prefix = isSwitch ? "switch_" : "update_";
                // snapshot returns a copy, so removing entries while looping does not disturb the
                // iteration.
                for (String key : rotationCache.snapshot().keySet()) {
                    // For the "update_" prefix this drops keys such as "update_180.0" but keeps
                    // "update_0.0", the entry the reset frame just used, so later resets find it
                    // in the cache.
                    if (key.startsWith(prefix) && !key.equals(prefix + "0.0")) {
                        Bitmap bitmap = rotationCache.remove(key);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Any exception is only logged, so a failed frame leaves the icon as it was.
     */
    private void updateWidgetRotation(Context context, int appWidgetId, float rotation, boolean isSwitch) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // A fresh RemoteViews carrying only this image, pushed as a partial update, so the
            // rest of the widget stays as it is.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);

            Bitmap originalBitmap;
            int viewId;
            String cacheKey;

            if (isSwitch) {
                if (originalSwitchBitmap == null || originalSwitchBitmap.isRecycled()) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_switch);
                    originalSwitchBitmap = drawableToBitmap(drawable);
                }
                originalBitmap = originalSwitchBitmap;
                viewId = R.id.iv_switch;
                // The key takes the float's string form, for example 90f gives "switch_90.0",
                // which is the format clearAnimationCache matches against "0.0".
                cacheKey = "switch_" + rotation;
            } else {
                if (originalUpdateBitmap == null || originalUpdateBitmap.isRecycled()) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_update);
                    originalUpdateBitmap = drawableToBitmap(drawable);
                }
                originalBitmap = originalUpdateBitmap;
                viewId = R.id.iv_update;
                cacheKey = "update_" + rotation;
            }

            // drawableToBitmap returns null for a null drawable, and the frame is then skipped.
            if (originalBitmap == null || originalBitmap.isRecycled()) {
                return;
            }

            // A hit that has been recycled is rebuilt and overwrites its entry.
            Bitmap rotatedBitmap = rotationCache.get(cacheKey);
            if (rotatedBitmap == null || rotatedBitmap.isRecycled()) {
                rotatedBitmap = rotateBitmap(originalBitmap, rotation);
                // A put can evict older frames once the budget is exceeded; LruCache does not
                // recycle evicted bitmaps by default.
                rotationCache.put(cacheKey, rotatedBitmap);
            }

            views.setImageViewBitmap(viewId, rotatedBitmap);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

        } catch (Exception e) {
            Log.e("Widget1", "updateWidgetRotation error: " + e.getMessage());
        }
    }

    // 围绕中心按角度旋转位图
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        if (source == null || source.isRecycled()) {
            return null;
        }

        Matrix matrix = new Matrix();
        // Rotates about the bitmap's centre, so the icon turns in place.
        matrix.postRotate(angle, source.getWidth() / 2f, source.getHeight() / 2f);

        // With a matrix, createBitmap enlarges the output to the rotated bounds, so a 100x100
        // source at 45° comes out about 141x141; true turns on bilinear filtering.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // 将Drawable转换为Bitmap
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, which report -1, are drawn at 100x100.
        if (width <= 0) width = 100;
        if (height <= 0) height = 100;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds fill the canvas, so the drawable is scaled to the bitmap's size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * Set true after a rate response with code 1. While it is true, updateAll skips the rate
     * request. ACTION_UPDATE2 and a reply that fails to parse clear it, and it resets on process
     * restart.
     */
    public static boolean isRATE = false;
    /**
     * Read from SpUtils at the start of each updateAll and used by the loader threads; an empty
     * value means logged out.
     */
    private static String token = "";
    private static final AtomicBoolean isRefreshing = new AtomicBoolean(false);

    /**
     * Each call builds one RemoteViews and applies it to every instance of this provider. The
     * loader thread then changes and pushes that same object again.
     */
    public static void updateAll(Context context) {
        try {
            SpUtils.init(context); // 确保SpUtils可用
            token = SpUtils.getToken();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, MyAppWidget2.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            // Returns early when no instance of the widget is placed.
            if (appWidgetIds == null || appWidgetIds.length == 0) return;

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);

            SharedPreferences sp = context.getSharedPreferences(SP_WIDGET, Context.MODE_PRIVATE);
            String select = sp.getString(KEY_SELECT, "RATE");

            // Without a token, the login image replaces the data and open views; both the login
            // image and lly_open launch PandoraEntryActivity.
            if (TextUtils.isEmpty(token)) {
                views.setViewVisibility(R.id.iv_no_login, View.VISIBLE);
                views.setViewVisibility(R.id.ll_data, View.GONE);
                views.setViewVisibility(R.id.lly_open, View.GONE);

            } else {
                views.setViewVisibility(R.id.iv_no_login, View.GONE);
                views.setViewVisibility(R.id.ll_data, View.VISIBLE);
                views.setViewVisibility(R.id.lly_open, View.VISIBLE);
            }
            // For select = "SHARE", tv_share turns blue and tv_exchange_rate gray, lly_share shows
            // and lly_exchange goes, and iv_update turns INVISIBLE, so it keeps its space where
            // GONE would not.
            views.setTextColor(R.id.tv_exchange_rate,
                    select.equals("RATE") ? COLOR_BLUE : COLOR_GRAY);
            views.setTextColor(R.id.tv_share,
                    select.equals("SHARE") ? COLOR_BLUE : COLOR_GRAY);
            views.setViewVisibility(R.id.lly_exchange, select.equals("RATE") ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.lly_share, select.equals("SHARE") ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.iv_update, select.equals("SHARE") ? View.INVISIBLE : View.VISIBLE);

            Intent updateIntent = new Intent(context, MyAppWidget2.class);
            updateIntent.setAction("ACTION_UPDATE2");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
            // Each PendingIntent here and in setupClickListeners has its own request code, which
            // keeps them separate; FLAG_UPDATE_CURRENT replaces the widget id extra on every call.
            PendingIntent updatePending = PendingIntent.getBroadcast(context, 10522, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.iv_update, updatePending);

            setupClickListeners(context, views);

            // 先更新一次
            // The first push goes out before the loader starts, which then alone changes these
            // views. Every push here is partial: it adds to what the widget shows, so the rates
            // that an earlier load pushed stay while the loader is skipped.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);

            // The NetWork calls block, so they run on this thread.
            new Thread(() -> {
                // The tab was read before the thread started; a stored value other than RATE or
                // SHARE loads nothing.
                switch (select) {
                    case "RATE":
                        // 如果数据未加载，尝试加载
                        if (!isRATE) {
                            loadRateData(context, views, appWidgetIds, appWidgetManager);
                        }
                        break;
                    case "SHARE":
                        loadShareData(context, views, appWidgetIds, appWidgetManager);
                        break;
                }

            }).start();

        } catch (Exception e) {
            // Failures are only logged, so the widget keeps whatever it last showed.
            e.printStackTrace();
            Log.e("Widget2", "updateAll error: " + e.getMessage());
        }
    }

    /**
     * The tab labels send ACTION_RATE2 or ACTION_SHARE2 back to onReceive. The open views start
     * the app's entry activity, which needs FLAG_ACTIVITY_NEW_TASK because it is launched from
     * outside any activity.
     */
    private static void setupClickListeners(Context context, RemoteViews views) {
        Intent rateIntent = new Intent(context, MyAppWidget2.class);
        rateIntent.setAction("ACTION_RATE2");
        PendingIntent rateClick = PendingIntent.getBroadcast(context, 1011, rateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tv_exchange_rate, rateClick);

        Intent shareIntent = new Intent(context, MyAppWidget2.class);
        shareIntent.setAction("ACTION_SHARE2");
        PendingIntent shareClick = PendingIntent.getBroadcast(context, 1031, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tv_share, shareClick);

        Intent openIntent = new Intent(context, PandoraEntryActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 10087, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.lly_open, pendingIntent);
        views.setOnClickPendingIntent(R.id.iv_no_login, pendingIntent);
    }


    /**
     * Runs on the worker thread started by updateAll. getJsdata blocks there and posts its result
     * to the main thread, so the onSuccess below runs on the main thread and starts another thread
     * for the second request.
     */
    private static void loadRateData(Context context, RemoteViews views, int[] appWidgetIds, AppWidgetManager appWidgetManager) {

        NetWork.getJsdata(context, token, new OnRequestResultListener() {
            @Override
            public void onSuccess(ResponseData data) {
                try {
                    // Only code 1 counts as success; a null result, from a failed status, an empty
                    // body or bad JSON, leaves the views untouched and isRATE unchanged.
                    if (data != null && data.getCode() == 1) {
                        // Set before parsing; a malformed payload clears it again in the catch
                        // below, so the next update asks once more.
                        isRATE = true;
                        Log.e("Widget2", "loadRateData:  getJsdata" + data.getData());
                        Gson gson = new Gson();
                        // getData() is serialised back to JSON and parsed again as TargetBean.
                        String json = gson.toJson(data.getData());
                        TargetBean targetBean = gson.fromJson(json, TargetBean.class);
                        // Uses only the first element of getTargetObj and getList. An empty list
                        // throws and is caught below, leaving later fields unset and isRATE clear.
                        views.setTextViewText(R.id.tv_name1, targetBean.getTargetObj().get(0).getName());
                        views.setTextViewText(R.id.tv_price1, targetBean.getTargetObj().get(0).getExpression());
                        // Flag names become drawable ids through ImgToos; an unknown flag resolves
                        // to id 0.
                        views.setImageViewResource(R.id.iv_country1, ImgToos.getImgPath(context, targetBean.getTargetObj().get(0).getFlag()));
                        views.setImageViewResource(R.id.iv_country3, ImgToos.getImgPath(context, targetBean.getList().get(0).getFlag()));
                        views.setTextViewText(R.id.tv_name3, targetBean.getList().get(0).getName());
                        // 更新基础数据
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);

                        // A new thread is needed because this callback runs on the main thread and
                        // getexchangeRatio blocks.
                        new Thread(() -> {
                            // Rates are requested relative to the first target's currency.
                            NetWork.getexchangeRatio(context, token, targetBean.getTargetObj().get(0).getCurrency(), new OnRequestResultListener() {
                                @Override
                                public void onSuccess(ResponseData data) {
                                    // Runs later on the main thread, outside the enclosing try,
                                    // so it has its own.
                                    try {
                                        if (data != null && data.getCode() == 1) {
                                            Gson gson = new Gson();
                                            String json = gson.toJson(data.getData());
                                            ExChangeBean exChangeBean = gson.fromJson(json, ExChangeBean.class);
                                            Map<String, ExChangeBean.ItemRateBean> map = exChangeBean.getList();
                                            for (Map.Entry<String, ExChangeBean.ItemRateBean> entry : map.entrySet()) {
                                                String key = entry.getKey();
                                                // Every rate is parsed, including unmatched keys; a
                                                // non-numeric rate throws, and the catch below clears
                                                // isRATE so the next update asks again.
                                                double value = Double.parseDouble(entry.getValue().getRate());
                                                // Only the entry whose key is the first list
                                                // currency sets tv_price3, as expression × rate; for
                                                // example, "100" and a rate of "0.1382" give
                                                // "13.82". %.2f follows the default locale, so the
                                                // decimal separator can be a comma.
                                                if (key.equals(targetBean.getList().get(0).getCurrency())) {
                                                    views.setTextViewText(R.id.tv_price3, String.format("%.2f", Double.parseDouble(targetBean.getTargetObj().get(0).getExpression()) * value));
                                                }
                                            }
                                            // Pushed even when no key matched, in which case
                                            // tv_price3 keeps its previous text.
                                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        isRATE = false;
                                    }
                                }


                                @Override
                                public void onError(String error) {
                                    // Only logged. isRATE stays true from the first request, so a
                                    // failed second request is not retried until ACTION_UPDATE2
                                    // clears the flag.
                                    Log.d("TAG", "onError:  getexchangeRatio " + error);
                                }

                                @Override
                                public void onSuccessList(ResponseListData data) {

                                }
                            });
                        }).start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isRATE = false;
                }
            }

            @Override
            public void onSuccessList(ResponseListData data) {

            }

            @Override
            public void onError(String error) {
                // Only logged. isRATE keeps its value, so the next update tries again if no load
                // has succeeded yet.
                Log.d("TAG", "onError:  getJsdata " + error);
            }
        });


    }


    /**
     * Runs on the worker thread. The views are pushed even when no QR bitmap was made, so the tab
     * changes still reach the widget.
     */
    private static void loadShareData(Context context, RemoteViews views, int[] appWidgetIds, AppWidgetManager appWidgetManager) {

        // H5页面地址
        String h5Url = "http://share.widget.example/?code=123";

        // 生成二维码
        Bitmap qrBitmap = QrUtils.createQrBitmap(context, h5Url, 95);
        if (qrBitmap != null) {
            views.setImageViewBitmap(R.id.iv_qr_code, qrBitmap);
        }
        // 更新基础数据
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
    }


}
