/*
 * Drives an app widget with three tabs (rates, news, share), built from RemoteViews, and keeps the
 * chosen tab and a two-way layout style in the "widget_sp3" preferences. Launcher updates and the
 * widget's own click broadcasts reach onUpdate or onReceive, and both end in updateAll. updateAll
 * reads the login token and preferences, binds every click, pushes the tab layout at once, then
 * starts a background thread that runs the loader for the selected tab. Each loader fetches over
 * NetWork and pushes more partial updates into the same RemoteViews object, while static flags
 * isRATE and isNEWS let later updates skip a tab that is already loaded. Clicking the switch or
 * update icon starts a main-thread frame loop that sends angles back to onReceive, which draws
 * rotated copies of the icon from a shared LruCache.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Android creates a fresh receiver instance for each broadcast. State that must last between
 * clicks (the last update click time, the loaded flags, the cached bitmaps and the debounce
 * runnable) is therefore held in static fields. These live as long as the app process and start
 * over when the process is restarted.
 */
public class MyAppWidget3 extends AppWidgetProvider {

    // ================= 常量 =================
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    /**
     * Minimum gap in milliseconds between two accepted update-button clicks. onReceive drops a
     * click that comes sooner than this after the last accepted one.
     */
    private static final int CLICK_DELAY = 1000;
    /**
     * Quiet period for debounceRefresh. Each new call inside this window cancels the pending one,
     * so only the last call of a burst runs.
     */
    private static final int DEBOUNCE_DELAY_MS = 150;
    /**
     * Delay between animation frames. The 300 ms switch turn sends roughly twenty frame broadcasts
     * (elapsed 0, 16, … 304 ms), and the 600 ms update turn roughly thirty-nine.
     */
    private static final int UPDATE_INTERVAL = 16;
    /**
     * Duration of the half-turn on the switch icon. Progress is elapsed time divided by this
     * value, so at 150 ms the icon stands at 90 degrees.
     */
    private static final int ROTATION_DURATION_180 = 300;
    /**
     * Duration of the full turn on the update icon. At 450 ms the progress is 0.75, which gives
     * 270 degrees.
     */
    private static final int ROTATION_DURATION_360 = 600;
    /**
     * Actions that the animation loops send to this same receiver. Each carries the widget id and
     * a float "rotation" extra, and onReceive routes the first to the update icon and the second
     * to the switch icon.
     */
    private static final String ACTION_ROTATE_UPDATE = "ACTION_ROTATE_UPDATE";
    private static final String ACTION_ROTATE_SWITCH = "ACTION_ROTATE_SWITCH";
    /**
     * Preference key for the selected tab, stored as "RATE", "NEWS" or "SHARE". updateAll falls
     * back to "RATE" when the key is absent.
     */
    private static final String KEY_SELECT = "select_tag3";
    /**
     * Preference key for the layout style. true (also the default) shows lly_data_hl1, and false
     * shows lly_data_hl2.
     */
    private static final String KEY_SWITCH = "select_switch3";
    private static final String SP_WIDGET = "widget_sp3";
    /**
     * ARGB text colours: the selected tab label is drawn in COLOR_BLUE and the other two in
     * COLOR_GRAY.
     */
    private static final int COLOR_BLUE = 0xFF4780FF;
    private static final int COLOR_GRAY = 0xFF8E9499;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
    /**
     * Login token, read again from SpUtils at the start of every updateAll. The loaders pass it to
     * NetWork, and an empty value switches the widget to its not-logged-in image.
     */
    private static String token = "";

    /**
     * Created lazily on the main looper by debounceRefresh. The pending runnable is kept so that
     * the next call can cancel it before scheduling a new one.
     */
    private static Handler debounceHandler = null;
    private static Runnable pendingRefreshRunnable = null;

    //数据加载标识
    public static boolean isRATE = false;
    /**
     * Together with isRATE, marks a tab whose first request returned code 1. While a flag is true,
     * updateAll does not fetch that tab again. The update button clears both flags, and a parsing
     * exception in the matching loader clears its own flag. The share tab has no flag and reloads
     * on every update.
     */
    public static boolean isNEWS = false;
    // 缓存相关
    private static Bitmap originalSwitchBitmap = null;
    /**
     * Unrotated source icons, decoded from drawables on first use by updateWidgetRotation and
     * decoded again if they are ever found recycled. Every rotated frame is drawn from these.
     */
    private static Bitmap originalUpdateBitmap = null;

    /**
     * Wall-clock time in milliseconds of the last update click that was let through. It is shared
     * by every widget instance because it is static.
     */
    private static long lastUpdateClickTime = 0; // 最后一次更新按钮点击时间

    /**
     * Rotated icon frames keyed by "switch_" or "update_" plus the angle as Java prints a float,
     * for example "update_90.0" or "switch_0.0". clearAnimationCache relies on this format.
     */
    private static LruCache<String, Bitmap> rotationCache;

    static {
        // Heap limit in kilobytes. The cache gets one eighth of it: a 256 MB heap gives 262144 KB,
        // so the cache holds 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        rotationCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes to match the limit. For example, a 96×96
                // ARGB_8888 frame takes 36864 bytes and counts as 36. Once the total passes the
                // limit, the least recently used frames are evicted.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids passed in are not used. updateAll looks up every placed instance itself and
        // redraws them all with one RemoteViews.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAll(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts, such as the periodic
        // update to onUpdate. The custom actions below are then matched on the action string
        // alone.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // A broadcast without an action returns here, before any preference is read or written.
        if (action == null) return;

        // Changes are collected in one editor and applied after the switch. apply() updates the
        // in-memory preferences at once, so the updateAll run at the end already sees the new tab
        // or style.
        SharedPreferences sp = context.getSharedPreferences(SP_WIDGET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        boolean needRefresh = false;
        long now = System.currentTimeMillis();

        switch (action) {
            // The three tab clicks only record the chosen tab. The redraw after apply() then
            // recolours the labels, shows the matching panel and runs that tab's loader unless its
            // flag is set.
            case "ACTION_RATE3":
                editor.putString(KEY_SELECT, "RATE");
                needRefresh = true;
                break;
            case "ACTION_NEWS3":
                editor.putString(KEY_SELECT, "NEWS");
                needRefresh = true;
                break;
            case "ACTION_SHARE3":

                editor.putString(KEY_SELECT, "SHARE");
                needRefresh = true;
                break;
            case "ACTION_SWITCH_STYLE3":
                // Reads the current style with the same default of true that updateAll uses, then
                // stores the opposite. A first click on a fresh install therefore changes true to
                // false and shows lly_data_hl2.
                boolean current = sp.getBoolean(KEY_SWITCH, true);
                editor.putBoolean(KEY_SWITCH, !current);
                // 启动平滑旋转动画
                int switchWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                // The id comes from the extra that updateAll put on the switch PendingIntent. The
                // default 0 is treated as missing, and then the style still toggles but no
                // animation runs.
                if (switchWidgetId != 0) {
                    startSwitchRotationAnimation(context, switchWidgetId);
                }
                needRefresh = true;
                break;
            // Clicks are throttled against the last accepted one. If the last was accepted at
            // 10000 ms, a click at 10600 ms (a gap of 600) returns at once, with no refresh, no
            // animation and no preference write; a click at 11000 ms passes and becomes the new
            // reference time.
            case "ACTION_UPDATE3":
                // 防抖
                if (now - lastUpdateClickTime < CLICK_DELAY) {
                    Log.d("Widget3", "Update click too fast or animating, skip");
                    return;
                }
                lastUpdateClickTime = now;

                // Clearing both flags makes the updateAll below fetch rates or news again instead
                // of skipping the tab as already loaded.
                isRATE = false;
                isNEWS = false;

                // updateAll is called directly here, which is why needRefresh stays false: the
                // shared call at the end would otherwise redraw and fetch a second time.
                updateAll(context);

                // 启动平滑旋转动画
                int updateWidgetId3 = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                // Same rule as for the switch: a missing id (0) skips the spinning icon, but the
                // data refresh above has already started.
                if (updateWidgetId3 != 0) {
                    startUpdateRotationAnimation(context, updateWidgetId3);
                }
                needRefresh = false;
                break;
            case ACTION_ROTATE_UPDATE:
                // A frame broadcast from the update-icon loop. A missing "rotation" extra reads as
                // 0, which draws the icon upright.
                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                float rotation1 = intent.getFloatExtra("rotation", 0);
                if (widgetId != 0) {
                    updateWidgetRotation(context, widgetId, rotation1, false);
                }
                break;

            case ACTION_ROTATE_SWITCH:
                // A frame broadcast from the switch-icon loop, handled the same way but drawn into
                // iv_switch.
                int widgetId2 = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                float rotation2 = intent.getFloatExtra("rotation", 0);
                if (widgetId2 != 0) {
                    updateWidgetRotation(context, widgetId2, rotation2, true);
                }
                break;
        }
        editor.apply();
        if (needRefresh) {
            updateAll(context);
        }
    }

    /**
     * 一次性调用动画
     */
    private void startSwitchRotationAnimation(Context context, int widgetId) {
        // The loop runs on the main looper. Each pass takes its angle from the uptime elapsed
        // since startTime rather than from a frame count, so a late frame jumps ahead and the turn
        // still ends near 300 ms. At an elapsed time of 240 ms, progress is 0.8 and the angle is
        // 144 degrees.
        Handler handler = new Handler(Looper.getMainLooper());
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // progress is capped at 1.0, so the last frame is exactly 180 degrees even when
                // the timer overshoots, for example at 304 ms.
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float progress = Math.min(1.0f, elapsed / (float) ROTATION_DURATION_180);
                float rotation = 180 * progress;

                // Frames are not drawn here. Each angle goes out as an ACTION_ROTATE_SWITCH
                // broadcast to this receiver, and onReceive passes it to updateWidgetRotation for
                // the given widget.
                Intent intent = new Intent(context, MyAppWidget3.class);
                intent.setAction(ACTION_ROTATE_SWITCH);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                intent.putExtra("rotation", rotation);
                context.sendBroadcast(intent);

                // The runnable posts itself again until progress reaches 1. After the last frame
                // it redraws the icon at 0 degrees, and a 180-degree half-turn looks the same as
                // upright only if the icon is symmetric. It then schedules removal of the frames
                // cached during the turn.
                if (progress < 1.0f) {
                    handler.postDelayed(this, UPDATE_INTERVAL);
                } else {
                    updateWidgetRotation(context, widgetId, 0, true);
                    clearAnimationCache(true);
                }
            }
        });
    }

    /**
     * One-time call for the update button animation.
     */
    private void startUpdateRotationAnimation(Context context, int widgetId) {
        // Same frame loop as the switch animation, but it turns a full 360 degrees over 600 ms. At
        // an elapsed time of 300 ms the broadcast angle is 180.
        Handler handler = new Handler(Looper.getMainLooper());
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float progress = Math.min(1.0f, elapsed / (float) ROTATION_DURATION_360);
                float rotation = 360 * progress;

                // Each angle is sent as ACTION_ROTATE_UPDATE, which onReceive draws into
                // iv_update.
                Intent intent = new Intent(context, MyAppWidget3.class);
                intent.setAction(ACTION_ROTATE_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                intent.putExtra("rotation", rotation);
                context.sendBroadcast(intent);

                if (progress < 1.0f) {
                    handler.postDelayed(this, UPDATE_INTERVAL);
                } else {
                    // A full turn ends where it began, so the 0-degree redraw matches the last
                    // 360-degree frame. Clearing the cache then frees the many one-off angles.
                    updateWidgetRotation(context, widgetId, 0, false);
                    clearAnimationCache(false);
                }
            }
        });
    }

    /**
     * 清理图片缓存结果
     */
    private void clearAnimationCache(boolean isSwitch) {
        // Runs 500 ms after the loop ends and removes every cached frame of one icon except the
        // "0.0" resting frame. It iterates over snapshot(), a copy of the cache, so removing
        // entries inside the loop does not disturb the iteration.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (rotationCache != null) {
                String prefix = isSwitch ? "switch_" : "update_";
                Set<String> keys = rotationCache.snapshot().keySet();
                for (String key : keys) {
                    // The "0.0" entry is skipped. With a zero angle, rotateBitmap's matrix is the
                    // identity, and Bitmap.createBitmap can then return the source bitmap itself,
                    // so recycling that entry could recycle the shared original icon.
                    if (key.startsWith(prefix) && !key.equals(prefix + "0.0")) {
                        Bitmap bmp = rotationCache.remove(key);
                        if (bmp != null && !bmp.isRecycled()) {
                            bmp.recycle(); // 回收旧图
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * 更新小部件旋转角度
     */
    private void updateWidgetRotation(Context context, int widgetId, float rotation, boolean isSwitch) {
        // Builds a RemoteViews that holds only the one image and pushes it as a partial update to
        // a single widget id. Any exception, such as a failed bitmap allocation, is logged and
        // that frame is skipped.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout3);

            Bitmap original;
            int viewId;
            String key;
            if (isSwitch) {
                // 懒加载原始图标
                if (originalSwitchBitmap == null || originalSwitchBitmap.isRecycled()) {
                    // The drawable is decoded once and reused. The icon is decoded again when the
                    // cached original is null or has been recycled.
                    Drawable d = context.getResources().getDrawable(R.drawable.ic_switch);
                    originalSwitchBitmap = drawableToBitmap(d);
                }
                original = originalSwitchBitmap;
                viewId = R.id.iv_switch;
                // The key uses the float angle as printed by Java, so 45.5f gives "switch_45.5".
                // Angles come from measured times, so most keys differ from one run to the next,
                // and the 0.0 key is the one that repeats.
                key = "switch_" + rotation;
            } else {
                if (originalUpdateBitmap == null || originalUpdateBitmap.isRecycled()) {
                    Drawable d = context.getResources().getDrawable(R.drawable.ic_update);
                    originalUpdateBitmap = drawableToBitmap(d);
                }
                original = originalUpdateBitmap;
                viewId = R.id.iv_update;
                key = "update_" + rotation;
            }

            // If decoding produced nothing, the method returns and the icon keeps whatever it
            // showed before.
            if (original == null || original.isRecycled()) return;

            // 从缓存获取或生成旋转图
            Bitmap rotated = rotationCache.get(key);
            // On a cache miss, or when the cached frame was recycled, a new rotated frame is made
            // and stored. A later request for the same angle then reuses it.
            if (rotated == null || rotated.isRecycled()) {
                rotated = rotateBitmap(original, rotation);
                rotationCache.put(key, rotated);
            }

            // 设置到 RemoteViews
            // A partial update, so only this image changes and the rest of the widget stays.
            views.setImageViewBitmap(viewId, rotated);
            // partiallyUpdateAppWidget merges this single image action into the existing widget
            // instead of replacing its whole layout.
            appWidgetManager.partiallyUpdateAppWidget(widgetId, views);

        } catch (Exception e) {
            Log.e("Widget1", "updateWidgetRotation error: " + e.getMessage());
        }
    }

    /**
     * 旋转图片
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        // Turns the bitmap about its centre. createBitmap sizes the result to the bounding box of
        // the turned image, so a 100×100 icon at 45 degrees comes out about 142×142, while 0, 90
        // and 180 degrees keep it at 100×100. The last argument turns on filtering for smoother
        // edges.
        if (source == null || source.isRecycled()) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, source.getWidth() / 2f, source.getHeight() / 2f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * 将 Drawable 转换为 Bitmap
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable gives back its own backing bitmap rather than a copy. Any other
        // drawable, such as a vector, is drawn onto a new ARGB_8888 canvas at its intrinsic size.
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1. A 100×100 canvas is used in that case so
        // that createBitmap still receives positive dimensions.
        if (width <= 0) width = 100;
        if (height <= 0) height = 100;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    // ===== 防抖刷新 =====
    private static void debounceRefresh(final Context context) {
        // Each call cancels the pending refresh and schedules a new one DEBOUNCE_DELAY_MS later.
        // Calls at 0, 100 and 200 ms therefore lead to a single updateAll, at about 350 ms. The
        // refresh itself runs on a new thread, and the pending reference is cleared once that
        // thread has started.
        if (debounceHandler == null) debounceHandler = new Handler(Looper.getMainLooper());
        if (pendingRefreshRunnable != null) debounceHandler.removeCallbacks(pendingRefreshRunnable);

        pendingRefreshRunnable = () -> {
            new Thread(() -> {
                try {
                    updateAll(context);
                } catch (Exception e) {
                    Log.e("Widget", "updateAll error: " + e.getMessage());
                }
            }).start();
            pendingRefreshRunnable = null;
        };

        debounceHandler.postDelayed(pendingRefreshRunnable, DEBOUNCE_DELAY_MS);
    }

    // ===== 核心更新 =====
    public static void updateAll(Context context) {
        // Rebuilds the widget in two stages. The first is an immediate push of visibility, colours
        // and click targets. The second is a background fetch for the selected tab that pushes
        // data into the same RemoteViews object later. An exception in the first stage is logged
        // and leaves the widget as it was.
        try {
            SpUtils.init(context);
            // The token is read again on each update, so a login or logout made elsewhere shows at
            // the next refresh.
            token = SpUtils.getToken();

            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            // If no instance of this widget is placed, the method returns before any views are
            // built or requests are sent.
            int[] ids = awm.getAppWidgetIds(new ComponentName(context, MyAppWidget3.class));
            if (ids == null || ids.length == 0) return;

            // One RemoteViews object is pushed to every id, so all placed instances show the same
            // tab and data.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout3);

            SharedPreferences sp = context.getSharedPreferences(SP_WIDGET, Context.MODE_PRIVATE);
            String select = sp.getString(KEY_SELECT, "RATE");
            boolean switchOpen = sp.getBoolean(KEY_SWITCH, true);

            if (TextUtils.isEmpty(token)) {
                // With no token, the not-logged-in image is shown and the data area is hidden.
                // Both the image and the open row share the launch PendingIntent bound in
                // setupClickListeners.
                views.setViewVisibility(R.id.iv_no_login, View.VISIBLE);
                views.setViewVisibility(R.id.ll_data, View.GONE);
                views.setViewVisibility(R.id.lly_open, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_no_login, View.GONE);
                views.setViewVisibility(R.id.ll_data, View.VISIBLE);
                views.setViewVisibility(R.id.lly_open, View.VISIBLE);
            }

            // 先设置按钮点击
            // 在 updateAll 中绑定 PendingIntent
            Intent switchIntent = new Intent(context, MyAppWidget3.class);
            // Only ids[0], the first placed instance, is put on the switch and update clicks. The
            // rotation animation therefore always runs on that instance, whichever copy of the
            // widget was tapped.
            switchIntent.setAction("ACTION_SWITCH_STYLE3");
            switchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
            PendingIntent switchPending = PendingIntent.getBroadcast(
                    context, 104, switchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.iv_switch, switchPending);

            // 在 updateAll 中绑定 PendingIntent
            Intent updateIntent = new Intent(context, MyAppWidget3.class);
            updateIntent.setAction("ACTION_UPDATE3");
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
            PendingIntent updatePending = PendingIntent.getBroadcast(
                    context, 10533, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.iv_update, updatePending);

            setupClickListeners(context, views);

            // UI 立即渲染
            views.setViewVisibility(R.id.lly_data_hl1, switchOpen ? View.VISIBLE : View.GONE);
            // Exactly one of the two style containers is visible: true from KEY_SWITCH shows hl1,
            // and false shows hl2.
            views.setViewVisibility(R.id.lly_data_hl2, switchOpen ? View.GONE : View.VISIBLE);

            // Each label is compared with the stored tab, so only one turns blue. An unknown
            // stored value leaves all three gray and hides all three panels.
            views.setTextColor(R.id.tv_exchange_rate, select.equals("RATE") ? COLOR_BLUE : COLOR_GRAY);
            views.setTextColor(R.id.tv_tab_news, select.equals("NEWS") ? COLOR_BLUE : COLOR_GRAY);
            views.setTextColor(R.id.tv_share, select.equals("SHARE") ? COLOR_BLUE : COLOR_GRAY);

            // Visibility rules by tab. RATE shows the rates panel and the switch icon. NEWS shows
            // the news panel and hides the open row. SHARE shows the share panel and hides the
            // update icon. For example, on NEWS the switch icon is gone while the update icon
            // stays.
            views.setViewVisibility(R.id.lly_exchange, select.equals("RATE") ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.iv_switch, select.equals("RATE") ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.lly_news_activity, select.equals("NEWS") ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.lly_open, select.equals("NEWS") ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.lly_share, select.equals("SHARE") ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.iv_update, select.equals("SHARE") ? View.GONE : View.VISIBLE);

            // 立即更新 widget
            // The first push goes out before the loader starts, which then alone changes these
            // views. Every push here is partial: it adds to what the widget shows, so data that an
            // earlier load pushed stays while a loaded tab's loader is skipped.
            awm.partiallyUpdateAppWidget(ids, views);

            // 异步拉网络数据再重新 update
            new Thread(() -> {

                // The loaders run on this new thread, so the network calls leave the caller's
                // thread free. They keep adding actions to the same views object, and RemoteViews
                // replays every action recorded so far on each push, so later pushes also carry
                // this first layout.
                switch (select) {
                    case "RATE":
                        if (!isRATE)
                            loadRateData(context, views, ids, awm);
                        break;
                    case "NEWS":
                        if (!isNEWS)
                            loadNewsData(context, views, ids, awm);
                        break;
                    case "SHARE":
                        // The share tab has no loaded flag and rebuilds its QR image on every
                        // update.
                        loadShareData(context, views, ids, awm);
                        break;
                }
            }).start();
        } catch (Exception e) {
            // A failure is logged, and the widget keeps whatever it showed before this update.
            e.printStackTrace();
            Log.e("Widget3", "updateAll error: " + e.getMessage());
        }
    }

    /**
     * Binds the three tab labels to broadcasts back to this receiver, and binds the open row and
     * the not-logged-in image to one launch of PandoraEntryActivity. Each PendingIntent has its
     * own request code (101, 102, 103, 10086). FLAG_UPDATE_CURRENT refreshes an existing
     * PendingIntent with the new intent's extras, and FLAG_IMMUTABLE stops the launcher from
     * changing them.
     */
    private static void setupClickListeners(Context c, RemoteViews v) {
        Intent rateIntent = new Intent(c, MyAppWidget3.class);
        rateIntent.setAction("ACTION_RATE3");
        PendingIntent ratePi = PendingIntent.getBroadcast(c, 101, rateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.tv_exchange_rate, ratePi);

        Intent newsIntent = new Intent(c, MyAppWidget3.class);
        newsIntent.setAction("ACTION_NEWS3");
        PendingIntent newsPi = PendingIntent.getBroadcast(c, 102, newsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.tv_tab_news, newsPi);

        Intent shareIntent = new Intent(c, MyAppWidget3.class);
        shareIntent.setAction("ACTION_SHARE3");
        PendingIntent sharePi = PendingIntent.getBroadcast(c, 103, shareIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.tv_share, sharePi);

        Intent openIntent = new Intent(c, PandoraEntryActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is started from a widget rather than an activity, so FLAG_ACTIVITY_NEW_TASK
        // is needed. CLEAR_TOP brings an existing instance forward instead of stacking another on
        // top.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(c, 10086, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.lly_open, openPi);
        v.setOnClickPendingIntent(R.id.iv_no_login, openPi);
    }

    /**
     * ---RATE HANDLER
     */
    private static void loadRateData(Context c, RemoteViews v, int[] ids, AppWidgetManager awm) {
        // 默认数据源
        List<TargetBean.ItemBean> targetBeans = new ArrayList<>();
        // Built-in list of twelve currencies. It is used only to fill rows the server leaves
        // empty, and its order decides which default fills which row, starting with CNY and ending
        // with AUD.
        targetBeans.add(new TargetBean.ItemBean("CNY", "人民币", "中国", "china", "fi-cn", false, "100"));
        targetBeans.add(new TargetBean.ItemBean("USD", "美元", "美国", "United States of America", "fi-us", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("EUR", "欧元", "欧元", "Europe", "fi-eu", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("TWD", "新台币", "中国台湾", "taiWan", "fi-cn", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("HKD", "港币", "中国香港", "Hong Kong", "fi-hk", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("MOP", "澳门元", "中国澳门", "Macau", "fi-mo", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("JPY", "日元", "日本", "Japan", "fi-jp", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("KRW", "韩元", "韩国", "South Korea", "fi-kr", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("RUB", "俄罗斯卢布", "俄罗斯卢布", "Russia", "fi-ru", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("GBP", "英镑", "英镑", "United Kingdom", "fi-gb", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("CAD", "加拿大元", "加拿大元", "Canada", "fi-ca", false, "0"));
        targetBeans.add(new TargetBean.ItemBean("AUD", "澳大利亚元", "澳大利亚元", "Australia", "fi-au", false, "0"));

        // 请求网络数据
        NetWork.getJsdata(c, token, new OnRequestResultListener() {
            // Fills the rates panel in two pushes. The first sets names and flags from the
            // server's targetObj and list. The second, after the ratio request, sets the computed
            // prices. A failed first request only logs, and isRATE stays false so that the next
            // update asks again.
            @Override
            public void onSuccess(ResponseData r) {
                try {
                    if (r != null && r.getCode() == 1) {
                        Log.e("Widget3", "getJsdata success: " + r.getMsg());
                        // A reply too short for the rows below throws, and the catch clears the
                        // flag again.
                        isRATE = true;
                        // getData() is turned into a TargetBean by a JSON round trip with Gson: it
                        // is written out as JSON and read back as the bean type.
                        String json = new Gson().toJson(r.getData());
                        TargetBean bean = new Gson().fromJson(json, TargetBean.class);

                        // 合并 targetObj + list
                        List<TargetBean.ItemBean> newInfo = new ArrayList<>();
                        // targetObj comes first, then list, so both parts count as covered when
                        // the missing defaults are worked out below.
                        if (bean.getTargetObj() != null) newInfo.addAll(bean.getTargetObj());
                        if (bean.getList() != null) newInfo.addAll(bean.getList());

                        // 构建 Map 方便查找
                        Map<String, TargetBean.ItemBean> newMap = new HashMap<>();
                        // Entries with a null currency are skipped. When the same code appears
                        // twice, the later entry replaces the earlier one in the map.
                        for (TargetBean.ItemBean item : newInfo) {
                            if (item.getCurrency() != null) {
                                newMap.put(item.getCurrency(), item);
                            }
                        }

                        // 找出新数据中没有的默认货币
                        Map<String, TargetBean.ItemBean> missingMap = new LinkedHashMap<>();
                        // Any default whose code the server did not return is kept, in default
                        // order. If the server covers four defaults, eight remain here.
                        for (TargetBean.ItemBean defaultItem : targetBeans) {
                            if (!newMap.containsKey(defaultItem.getCurrency())) {
                                missingMap.put(defaultItem.getCurrency(), defaultItem);
                            }
                        }

                        // missingList keeps the order of the defaults above. For example, if the
                        // server returns CNY with USD, EUR and JPY, TWD, HKD, MOP, KRW, RUB and GBP
                        // fill slots 5–10 in that order.
                        List<TargetBean.ItemBean> missingList = new ArrayList<>(missingMap.values());

                        // 填充 Widget 顶部主数据
                        v.setTextViewText(R.id.tv_name1, bean.getTargetObj().get(0).getName());
                        // Row 1 of both styles shows targetObj[0] and its expression as the price.
                        // Rows 2 to 4 show list[0] to list[2], so this block needs a non-empty
                        // targetObj and at least three list entries.
                        v.setTextViewText(R.id.tv_price1, bean.getTargetObj().get(0).getExpression());
                        v.setTextViewText(R.id.tv_price21, bean.getTargetObj().get(0).getExpression());
                        v.setTextViewText(R.id.tv_jcname, bean.getTargetObj().get(0).getCurrency());
                        v.setTextViewText(R.id.tv_qcname, bean.getTargetObj().get(0).getName());
                        v.setTextViewText(R.id.tv_name2, bean.getList().get(0).getName());
                        v.setTextViewText(R.id.tv_jcname2, bean.getList().get(0).getCurrency());
                        v.setTextViewText(R.id.tv_qcname2, bean.getList().get(0).getName());

                        v.setTextViewText(R.id.tv_name3, bean.getList().get(1).getName());
                        v.setTextViewText(R.id.tv_name4, bean.getList().get(2).getName());

                        v.setImageViewResource(R.id.iv_country1, ImgToos.getImgPath(c, bean.getTargetObj().get(0).getFlag()));
                        v.setImageViewResource(R.id.iv_country12, ImgToos.getImgPath(c, bean.getTargetObj().get(0).getFlag()));
                        v.setImageViewResource(R.id.iv_country2, ImgToos.getImgPath(c, bean.getList().get(0).getFlag()));
                        v.setImageViewResource(R.id.iv_country22, ImgToos.getImgPath(c, bean.getList().get(0).getFlag()));
                        v.setImageViewResource(R.id.iv_country3, ImgToos.getImgPath(c, bean.getList().get(1).getFlag()));
                        v.setImageViewResource(R.id.iv_country4, ImgToos.getImgPath(c, bean.getList().get(2).getFlag()));

                        v.setTextViewText(R.id.tv_qcname3, bean.getList().get(1).getName());
                        v.setImageViewResource(R.id.iv_country23, ImgToos.getImgPath(c, bean.getList().get(1).getFlag()));
                        v.setTextViewText(R.id.tv_jcname3, bean.getList().get(1).getCurrency());

                        // 设置缺失数据（5-10）
                        if (bean.getList().size() == 3) {
                            // With exactly three list entries, rows 5 to 10 of the first style
                            // come from missingList[0] to missingList[5]. In the second style, row
                            // 4 is list[2] and rows 5 and 6 are the first two missing defaults.
                            v.setTextViewText(R.id.tv_name5, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country5, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_name6, missingList.get(1).getName());
                            v.setImageViewResource(R.id.iv_country6, ImgToos.getImgPath(c, missingList.get(1).getFlag()));
                            v.setTextViewText(R.id.tv_name7, missingList.get(2).getName());
                            v.setImageViewResource(R.id.iv_country7, ImgToos.getImgPath(c, missingList.get(2).getFlag()));
                            v.setTextViewText(R.id.tv_name8, missingList.get(3).getName());
                            v.setImageViewResource(R.id.iv_country8, ImgToos.getImgPath(c, missingList.get(3).getFlag()));
                            v.setTextViewText(R.id.tv_name9, missingList.get(4).getName());
                            v.setImageViewResource(R.id.iv_country9, ImgToos.getImgPath(c, missingList.get(4).getFlag()));
                            v.setTextViewText(R.id.tv_name10, missingList.get(5).getName());
                            v.setImageViewResource(R.id.iv_country10, ImgToos.getImgPath(c, missingList.get(5).getFlag()));
                            v.setTextViewText(R.id.tv_qcname4, bean.getList().get(2).getName());
                            v.setImageViewResource(R.id.iv_country24, ImgToos.getImgPath(c, bean.getList().get(2).getFlag()));
                            v.setTextViewText(R.id.tv_jcname4, bean.getList().get(2).getCurrency());
                            v.setTextViewText(R.id.tv_qcname5, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country25, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_jcname5, missingList.get(0).getCurrency());
                            v.setTextViewText(R.id.tv_qcname6, missingList.get(1).getName());
                            v.setImageViewResource(R.id.iv_country26, ImgToos.getImgPath(c, missingList.get(1).getFlag()));
                            v.setTextViewText(R.id.tv_jcname6, missingList.get(1).getCurrency());
                        }

                        // 设置缺失数据（6-10）
                        if (bean.getList().size() == 4) {
                            // With four entries, row 5 is list[3] and rows 6 to 10 take
                            // missingList[0] to missingList[4]. Row 5 of the second style is
                            // list[3], and row 6 is the first missing default.
                            v.setTextViewText(R.id.tv_name5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country5, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));

                            v.setTextViewText(R.id.tv_name6, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country6, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_name7, missingList.get(1).getName());
                            v.setImageViewResource(R.id.iv_country7, ImgToos.getImgPath(c, missingList.get(1).getFlag()));
                            v.setTextViewText(R.id.tv_name8, missingList.get(2).getName());
                            v.setImageViewResource(R.id.iv_country8, ImgToos.getImgPath(c, missingList.get(2).getFlag()));
                            v.setTextViewText(R.id.tv_name9, missingList.get(3).getName());
                            v.setImageViewResource(R.id.iv_country9, ImgToos.getImgPath(c, missingList.get(3).getFlag()));
                            v.setTextViewText(R.id.tv_name10, missingList.get(4).getName());
                            v.setImageViewResource(R.id.iv_country10, ImgToos.getImgPath(c, missingList.get(4).getFlag()));
                            v.setTextViewText(R.id.tv_qcname4, bean.getList().get(2).getName());
                            v.setImageViewResource(R.id.iv_country24, ImgToos.getImgPath(c, bean.getList().get(2).getFlag()));
                            v.setTextViewText(R.id.tv_jcname4, bean.getList().get(2).getCurrency());
                            v.setTextViewText(R.id.tv_qcname5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country25, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));
                            v.setTextViewText(R.id.tv_jcname5, bean.getList().get(3).getCurrency());
                            v.setTextViewText(R.id.tv_qcname6, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country26, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_jcname6, missingList.get(0).getCurrency());
                        }

                        // 设置缺失数据（7-10）
                        if (bean.getList().size() == 5) {
                            // With five entries, rows 5 and 6 are list[3] and list[4], and rows 7
                            // to 10 are missingList[0] to missingList[3]. The second-style rows
                            // set here are later overwritten by the five-or-more block, and the
                            // last value set on a view wins.
                            v.setTextViewText(R.id.tv_name5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country5, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));
                            v.setTextViewText(R.id.tv_name6, bean.getList().get(4).getName());
                            v.setImageViewResource(R.id.iv_country6, ImgToos.getImgPath(c, bean.getList().get(4).getFlag()));

                            v.setTextViewText(R.id.tv_name7, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country7, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_name8, missingList.get(1).getName());
                            v.setImageViewResource(R.id.iv_country8, ImgToos.getImgPath(c, missingList.get(1).getFlag()));
                            v.setTextViewText(R.id.tv_name9, missingList.get(2).getName());
                            v.setImageViewResource(R.id.iv_country9, ImgToos.getImgPath(c, missingList.get(2).getFlag()));
                            v.setTextViewText(R.id.tv_name10, missingList.get(3).getName());
                            v.setImageViewResource(R.id.iv_country10, ImgToos.getImgPath(c, missingList.get(3).getFlag()));

                            v.setTextViewText(R.id.tv_qcname4, bean.getList().get(4).getName());
                            v.setImageViewResource(R.id.iv_country24, ImgToos.getImgPath(c, bean.getList().get(4).getFlag()));
                            v.setTextViewText(R.id.tv_jcname4, bean.getList().get(4).getCurrency());
                            v.setTextViewText(R.id.tv_qcname5, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country25, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_jcname5, missingList.get(0).getCurrency());
                            v.setTextViewText(R.id.tv_qcname6, missingList.get(1).getName());
                            v.setImageViewResource(R.id.iv_country26, ImgToos.getImgPath(c, missingList.get(1).getFlag()));
                            v.setTextViewText(R.id.tv_jcname6, missingList.get(1).getCurrency());
                        }

                        // 设置缺失数据（8-10）
                        if (bean.getList().size() == 6) {
                            // With six entries, server data fills rows 5 to 7 and missingList[0]
                            // to missingList[2] fill rows 8 to 10. The second-style rows come only
                            // from the five-or-more block.
                            v.setTextViewText(R.id.tv_name5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country5, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));
                            v.setTextViewText(R.id.tv_name6, bean.getList().get(4).getName());
                            v.setImageViewResource(R.id.iv_country6, ImgToos.getImgPath(c, bean.getList().get(4).getFlag()));
                            v.setTextViewText(R.id.tv_name7, bean.getList().get(5).getName());
                            v.setImageViewResource(R.id.iv_country7, ImgToos.getImgPath(c, bean.getList().get(5).getFlag()));

                            v.setTextViewText(R.id.tv_name8, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country8, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_name9, missingList.get(1).getName());
                            v.setImageViewResource(R.id.iv_country9, ImgToos.getImgPath(c, missingList.get(1).getFlag()));
                            v.setTextViewText(R.id.tv_name10, missingList.get(2).getName());
                            v.setImageViewResource(R.id.iv_country10, ImgToos.getImgPath(c, missingList.get(2).getFlag()));

                        }

                        // 设置缺失数据（9-10）
                        if (bean.getList().size() == 7) {
                            // With seven entries, list[3] to list[6] fill rows 5 to 8, and the
                            // first two missing defaults fill rows 9 and 10.
                            v.setTextViewText(R.id.tv_name5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country5, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));
                            v.setTextViewText(R.id.tv_name6, bean.getList().get(4).getName());
                            v.setImageViewResource(R.id.iv_country6, ImgToos.getImgPath(c, bean.getList().get(4).getFlag()));
                            v.setTextViewText(R.id.tv_name7, bean.getList().get(5).getName());
                            v.setImageViewResource(R.id.iv_country7, ImgToos.getImgPath(c, bean.getList().get(5).getFlag()));
                            v.setTextViewText(R.id.tv_name8, bean.getList().get(6).getName());
                            v.setImageViewResource(R.id.iv_country8, ImgToos.getImgPath(c, bean.getList().get(6).getFlag()));

                            v.setTextViewText(R.id.tv_name9, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country9, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                            v.setTextViewText(R.id.tv_name10, missingList.get(1).getName());
                            v.setImageViewResource(R.id.iv_country10, ImgToos.getImgPath(c, missingList.get(1).getFlag()));
                        }

                        // 设置缺失数据（10）
                        if (bean.getList().size() == 8) {
                            // With eight entries, only row 10 needs a default, which is
                            // missingList[0].
                            v.setTextViewText(R.id.tv_name5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country5, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));
                            v.setTextViewText(R.id.tv_name6, bean.getList().get(4).getName());
                            v.setImageViewResource(R.id.iv_country6, ImgToos.getImgPath(c, bean.getList().get(4).getFlag()));
                            v.setTextViewText(R.id.tv_name7, bean.getList().get(5).getName());
                            v.setImageViewResource(R.id.iv_country7, ImgToos.getImgPath(c, bean.getList().get(5).getFlag()));
                            v.setTextViewText(R.id.tv_name8, bean.getList().get(6).getName());
                            v.setImageViewResource(R.id.iv_country8, ImgToos.getImgPath(c, bean.getList().get(6).getFlag()));
                            v.setTextViewText(R.id.tv_name9, bean.getList().get(7).getName());
                            v.setImageViewResource(R.id.iv_country9, ImgToos.getImgPath(c, bean.getList().get(7).getFlag()));
                            // 填充完动态数据后
                            v.setTextViewText(R.id.tv_name10, missingList.get(0).getName());
                            v.setImageViewResource(R.id.iv_country10, ImgToos.getImgPath(c, missingList.get(0).getFlag()));
                        }

                        // 设置 5-10 数据
                        if (bean.getList().size() == 9) {
                            // With nine entries, every row from 5 to 10 comes from the server.
                            // Lists longer than nine match no branch, and rows 5 to 10 keep their
                            // earlier content.
                            v.setTextViewText(R.id.tv_name5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country5, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));
                            v.setTextViewText(R.id.tv_name6, bean.getList().get(4).getName());
                            v.setImageViewResource(R.id.iv_country6, ImgToos.getImgPath(c, bean.getList().get(4).getFlag()));
                            v.setTextViewText(R.id.tv_name7, bean.getList().get(5).getName());
                            v.setImageViewResource(R.id.iv_country7, ImgToos.getImgPath(c, bean.getList().get(5).getFlag()));
                            v.setTextViewText(R.id.tv_name8, bean.getList().get(6).getName());
                            v.setImageViewResource(R.id.iv_country8, ImgToos.getImgPath(c, bean.getList().get(6).getFlag()));
                            v.setTextViewText(R.id.tv_name9, bean.getList().get(7).getName());
                            v.setImageViewResource(R.id.iv_country9, ImgToos.getImgPath(c, bean.getList().get(7).getFlag()));
                            // 填充完动态数据后
                            v.setTextViewText(R.id.tv_name10, bean.getList().get(8).getName());
                            v.setImageViewResource(R.id.iv_country10, ImgToos.getImgPath(c, bean.getList().get(8).getFlag()));
                        }

                        // 第二样式 4-6 行（5 个及以上）
                        if (bean.getList().size() >= 5) {
                            // Runs after the size branches, so for five or more entries
                            // second-style rows 4 to 6 always end up as list[2] to list[4]. For
                            // five entries this replaces what that branch set.
                            v.setTextViewText(R.id.tv_qcname4, bean.getList().get(2).getName());
                            v.setImageViewResource(R.id.iv_country24, ImgToos.getImgPath(c, bean.getList().get(2).getFlag()));
                            v.setTextViewText(R.id.tv_jcname4, bean.getList().get(2).getCurrency());
                            v.setTextViewText(R.id.tv_qcname5, bean.getList().get(3).getName());
                            v.setImageViewResource(R.id.iv_country25, ImgToos.getImgPath(c, bean.getList().get(3).getFlag()));
                            v.setTextViewText(R.id.tv_jcname5, bean.getList().get(3).getCurrency());
                            v.setTextViewText(R.id.tv_qcname6, bean.getList().get(4).getName());
                            v.setImageViewResource(R.id.iv_country26, ImgToos.getImgPath(c, bean.getList().get(4).getFlag()));
                            v.setTextViewText(R.id.tv_jcname6, bean.getList().get(4).getCurrency());
                        }

                        // Names and flags are pushed now, before prices, so they show while the
                        // ratio request is still pending.
                        awm.partiallyUpdateAppWidget(ids, v);

                        // 加载汇率
                        new Thread(() -> NetWork.getexchangeRatio(c, token, bean.getTargetObj().get(0).getCurrency(), new OnRequestResultListener() {
                            // Prices come from a second request keyed by the target currency. Each
                            // returned currency's rate is multiplied by the target's expression
                            // and written into the row that shows that currency. Rows without a
                            // matching key keep their old price text.
                            @Override
                            public void onSuccess(ResponseData r1) {
                                // A failed or non-1 reply returns without a push. isRATE stays
                                // true from the first request, so prices are not asked for again
                                // until the update button clears the flag.
                                if (r1 == null || r1.getCode() != 1) return;
                                // This runs later on the main thread, outside the enclosing try,
                                // so it has its own: a rate that is not a number or a missing list
                                // clears isRATE, and the next update asks again.
                                try {
                                    Log.d("Widget3", "onSuccess: " + r1.getData());
                                    String json = new Gson().toJson(r1.getData());
                                    ExChangeBean exChangeBean = new Gson().fromJson(json, ExChangeBean.class);
                                    Map<String, ExChangeBean.ItemRateBean> items = exChangeBean.getList();
                                    for (Map.Entry<String, ExChangeBean.ItemRateBean> entry : items.entrySet()) {
                                        String key = entry.getKey();

                                        // Example: an expression of "100" and a rate of 0.1385
                                        // give "13.85". String.format follows the device's default
                                        // locale, so the decimal separator can be a comma.
                                        double rate = Double.parseDouble(entry.getValue().getRate());
                                        // Rows 2 to 4 always hold list[0] to list[2], so their
                                        // prices are matched whatever the list size.
                                        if (key.equals(bean.getList().get(0).getCurrency())) {
                                            v.setTextViewText(R.id.tv_price2, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            v.setTextViewText(R.id.tv_price22, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                        }
                                        if (key.equals(bean.getList().get(1).getCurrency())) {
                                            v.setTextViewText(R.id.tv_price3, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            v.setTextViewText(R.id.tv_price23, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                        }
                                        if (key.equals(bean.getList().get(2).getCurrency())) {
                                            v.setTextViewText(R.id.tv_price4, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            v.setTextViewText(R.id.tv_price24, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                        }

                                        //5-10 汇率
                                        if (bean.getList().size() == 3) {
                                            // Price slots follow the same size branches as the
                                            // names above, so each price lands in the row whose
                                            // name was filled from the same currency. With three
                                            // entries, prices 5 to 10 follow missingList[0] to
                                            // missingList[5], and the second style mirrors rows 5
                                            // and 6.
                                            if (key.equals(missingList.get(0).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price5, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                                v.setTextViewText(R.id.tv_price25, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(1).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price6, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                                v.setTextViewText(R.id.tv_price26, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(2).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price7, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price8, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price9, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(5).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price10, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }
                                        //5-10 汇率
                                        if (bean.getList().size() == 4) {
                                            // With four entries, price 5 follows list[3] and
                                            // prices 6 to 10 follow missingList[0] to
                                            // missingList[4], matching the name rows.
                                            if (key.equals(bean.getList().get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price5, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                                v.setTextViewText(R.id.tv_price25, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(0).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price6, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                                v.setTextViewText(R.id.tv_price26, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(1).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price7, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(2).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price8, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price9, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price10, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }
                                        //5-10 汇率
                                        if (bean.getList().size() == 5) {
                                            // With five entries, the second-style prices 25 and 26
                                            // follow list[3] and list[4]. These are the currencies
                                            // the five-or-more block left in those rows.
                                            if (key.equals(bean.getList().get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price5, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                                v.setTextViewText(R.id.tv_price25, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price6, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                                v.setTextViewText(R.id.tv_price26, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(0).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price7, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(1).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price8, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(2).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price9, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price10, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }

                                        //5-10 汇率
                                        if (bean.getList().size() == 6) {
                                            // From six entries on, this chain fills only the
                                            // first-style prices. The six-or-more block further
                                            // down sets second-style prices 25 and 26.
                                            if (key.equals(bean.getList().get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price5, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price6, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(5).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price7, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(0).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price8, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(1).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price9, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(2).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price10, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }

                                        //5-10 汇率
                                        if (bean.getList().size() == 7) {
                                            // With seven entries, server currencies price rows 5
                                            // to 8 and the first two missing defaults price rows 9
                                            // and 10.
                                            if (key.equals(bean.getList().get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price5, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price6, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(5).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price7, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(6).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price8, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(0).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price9, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(1).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price10, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }

                                        //5-10 汇率
                                        if (bean.getList().size() == 8) {
                                            // With eight entries, only row 10 is priced from a
                                            // default, missingList[0].
                                            if (key.equals(bean.getList().get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price5, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price6, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(5).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price7, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(6).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price8, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(7).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price9, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(missingList.get(0).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price10, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }

                                        //5-10 汇率
                                        if (bean.getList().size() == 9) {
                                            // With nine entries, every price from 5 to 10 follows
                                            // a server currency. Longer lists price none of these
                                            // rows.
                                            if (key.equals(bean.getList().get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price5, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price6, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(5).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price7, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(6).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price8, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(7).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price9, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(8).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price10, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }
                                        //第二样式 5-6 行汇率（6 个及以上）
                                        if (bean.getList().size() >= 6) {
                                            // Matches second-style rows 5 and 6, which the
                                            // five-or-more block set to list[3] and list[4].
                                            if (key.equals(bean.getList().get(3).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price25, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                            if (key.equals(bean.getList().get(4).getCurrency())) {
                                                v.setTextViewText(R.id.tv_price26, String.format("%.2f", Double.parseDouble(bean.getTargetObj().get(0).getExpression()) * rate));
                                            }
                                        }
                                    }

                                    // 数据全部填充完成后
                                    awm.partiallyUpdateAppWidget(ids, v);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isRATE = false;
                                }


                            }

                            @Override
                            public void onError(String error) {
                                // An error in the ratio request is only logged, and the names and
                                // flags pushed earlier stay on screen without fresh prices.
                                Log.d("Widget3", "onError:  getexchangeRatio " + error);
                            }

                            @Override
                            public void onSuccessList(ResponseListData r) {
                            }
                        })).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isRATE = false;
                }
            }

            @Override
            public void onError(String error) {
                // An error in the first request is only logged. No push happens, and isRATE stays
                // false, so the next update tries again.
                Log.d("TAG", "onError:  getJsdata " + error);
            }

            @Override
            public void onSuccessList(ResponseListData r) {
            }
        });
    }

    /**
     * ---NEWS HANDLER
     */
    private static void loadNewsData(Context c, RemoteViews v, int[] ids, AppWidgetManager awm) {
        //加载资讯数据
        NetWork.getInformation(c, token, new OnRequestResultListener() {
            // Fills the news panel in one of two layouts, chosen by whether the first item is an
            // activity. Text and click targets are set at once, but nothing is pushed until an
            // image thread has downloaded the thumbnails. Text and pictures therefore appear
            // together after the last download finishes.
            @Override
            public void onSuccess(ResponseData r) {
                try {
                    if (r != null && r.getCode() == 1) {
                        // The flag is set before parsing. An empty item list therefore still
                        // counts as loaded until the update button clears the flag; a list too
                        // short for its branch throws, and the catch below clears it again.
                        isNEWS = true;
                        Log.d("Widget3", "onSuccess:  getInformation " + r.getData());
                        String json = new Gson().toJson(r.getData());
                        InformationBean bean = new Gson().fromJson(json, InformationBean.class);
                        List<InformationBean.ItemInfo> items = bean.getData();
                        // A null or empty list draws nothing and pushes nothing. The panel keeps
                        // its previous content while isNEWS stays true.
                        if(items!=null && items.size()>0){
                            InformationBean.ItemInfo item = items.get(0);
                            // Activity layout: a banner for item 0 replaces the first two rows,
                            // and rows 3 and 4 show items 3 and 4. This branch reads index 4, so
                            // it needs at least five items.
                            if(item.getIs_activity()==1){
                                v.setViewVisibility(R.id.view_news_activity, View.VISIBLE);
                                v.setViewVisibility(R.id.item_news_activity, View.GONE);
                                v.setViewVisibility(R.id.item_news2, View.GONE);
                                v.setTextViewText(R.id.tv_news_time3, items.get(3).getPublish_time_text());
                                v.setTextViewText(R.id.tv_news_content3, items.get(3).getDetail().getSummary());
                                v.setTextViewText(R.id.tv_news_time4, items.get(4).getPublish_time_text());
                                v.setTextViewText(R.id.tv_news_content4, items.get(4).getDetail().getSummary());
                                // The banner opens PandoraEntryActivity with a "path" extra to the
                                // activity page of item 0. Rows 3 and 4 open news details for
                                // items 3 and 4. Each PendingIntent has its own request code, so
                                // one does not replace another's extras.
                                Intent activityIntent = new Intent(c, PandoraEntryActivity.class);
                                if(item != null)
                                    activityIntent.putExtra("path", "/pageHome/activity?id=" + item.getId());
                                PendingIntent activityPi = PendingIntent.getActivity(c, 100862, activityIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                v.setOnClickPendingIntent(R.id.view_news_activity, activityPi);

                                Intent newsIntent3 = new Intent(c, PandoraEntryActivity.class);
                                if(item != null)
                                    newsIntent3.putExtra("path", "/pageHome/newDetails?id=" + items.get(3).getId());
                                PendingIntent newsPi3 = PendingIntent.getActivity(c, 100861, newsIntent3,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                v.setOnClickPendingIntent(R.id.item_news3, newsPi3);

                                Intent newsIntent4 = new Intent(c, PandoraEntryActivity.class);
                                if(item != null)
                                    newsIntent4.putExtra("path", "/pageHome/newDetails?id=" + items.get(4).getId());
                                PendingIntent newsPi4 = PendingIntent.getActivity(c, 100864, newsIntent4,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                v.setOnClickPendingIntent(R.id.item_news4, newsPi4);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on its own thread because downloading is a blocking
                                        // call. Each thumbnail is cut to rounded corners with a
                                        // radius of 20 and set into its image view.
                                        Bitmap bitmap0 = QrUtils.getUrlBitmap(item.getThumb());
                                        // 确保在IO线程中执行网络请求
                                        if (bitmap0 != null) {
                                            // 生成圆角图片（半径20）
                                            Bitmap roundedBitmap = QrUtils.getRoundedBitmap(bitmap0, 20f);
                                            v.setImageViewBitmap(R.id.view_news_activity, roundedBitmap);
                                            bitmap0.recycle(); // 释放原始图片内存
                                        }
                                        //注入动态图片
                                        if (!TextUtils.isEmpty(items.get(3).getThumb())) {
                                            Bitmap bitmap1 = QrUtils.getUrlBitmap(items.get(3).getThumb());
                                            // 确保在IO线程中执行网络请求
                                            if (bitmap1 != null) {
                                                // 生成圆角图片（半径20）
                                                Bitmap roundedBitmap = QrUtils.getRoundedBitmap(bitmap1, 20f);
                                                v.setImageViewBitmap(R.id.iv_news_img3, roundedBitmap);
                                                bitmap1.recycle(); // 释放原始图片内存
                                            }
                                        }
                                        if (!TextUtils.isEmpty(items.get(4).getThumb())) {
                                            Bitmap bitmap2 = QrUtils.getUrlBitmap(items.get(4).getThumb());
                                            // 确保在IO线程中执行网络请求
                                            if (bitmap2 != null) {
                                                // 生成圆角图片（半径20）
                                                Bitmap roundedBitmap = QrUtils.getRoundedBitmap(bitmap2, 20f);
                                                v.setImageViewBitmap(R.id.iv_news_img4, roundedBitmap);
                                                bitmap2.recycle(); // 释放原始图片内存
                                            }
                                        }
                                        // The single push for this layout, made from the image
                                        // thread. It also carries the text and clicks set before
                                        // the thread started.
                                        awm.partiallyUpdateAppWidget(ids, v);
                                    }
                                }).start();
                            }else {
                                // Regular layout: rows 1 to 4 show items 0 to 3, with time,
                                // summary and a details link each. It needs at least four items.
                                v.setViewVisibility(R.id.view_news_activity, View.GONE);
                                v.setViewVisibility(R.id.item_news_activity, View.VISIBLE);
                                v.setViewVisibility(R.id.item_news2, View.VISIBLE);
                                v.setTextViewText(R.id.tv_news_time1, item.getPublish_time_text());
                                v.setTextViewText(R.id.tv_news_content, item.getDetail().getSummary());
                                v.setTextViewText(R.id.tv_news_time2, items.get(1).getPublish_time_text());
                                v.setTextViewText(R.id.tv_news_content2, items.get(1).getDetail().getSummary());

                                v.setTextViewText(R.id.tv_news_time3, items.get(2).getPublish_time_text());
                                v.setTextViewText(R.id.tv_news_content3, items.get(2).getDetail().getSummary());
                                v.setTextViewText(R.id.tv_news_time4, items.get(3).getPublish_time_text());
                                v.setTextViewText(R.id.tv_news_content4, items.get(3).getDetail().getSummary());
                                // Each row opens news details for its own item id. The request
                                // codes differ from those in the activity layout, so
                                // PendingIntents from the two layouts never share extras.
                                Intent newsIntent1 = new Intent(c, PandoraEntryActivity.class);
                                newsIntent1.putExtra("path", "/pageHome/newDetails?id=" + items.get(0).getId());
                                PendingIntent newsPi1 = PendingIntent.getActivity(c, 100861111, newsIntent1,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                v.setOnClickPendingIntent(R.id.item_news_activity, newsPi1);

                                Intent newsIntent2 = new Intent(c, PandoraEntryActivity.class);
                                newsIntent2.putExtra("path", "/pageHome/newDetails?id=" + items.get(1).getId());
                                PendingIntent newsPi2 = PendingIntent.getActivity(c, 1008612222, newsIntent2,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                v.setOnClickPendingIntent(R.id.item_news2, newsPi2);

                                Intent newsIntent3 = new Intent(c, PandoraEntryActivity.class);
                                newsIntent3.putExtra("path", "/pageHome/newDetails?id=" + items.get(2).getId());
                                PendingIntent newsPi3 = PendingIntent.getActivity(c, 1008613333, newsIntent3,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                v.setOnClickPendingIntent(R.id.item_news3, newsPi3);

                                Intent newsIntent4 = new Intent(c, PandoraEntryActivity.class);
                                newsIntent4.putExtra("path", "/pageHome/newDetails?id=" + items.get(3).getId());
                                PendingIntent newsPi4 = PendingIntent.getActivity(c, 1008614444, newsIntent4,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                v.setOnClickPendingIntent(R.id.item_news4, newsPi4);

                                //注入动态图片
                                new Thread(new Runnable() {
                                    // Downloads up to four thumbnails in order and skips any item
                                    // whose thumbnail URL is empty. A failed download leaves that
                                    // image as it was, and one push follows all four.
                                    @Override
                                    public void run() {
                                        if (!TextUtils.isEmpty(item.getThumb())) {
                                            Bitmap bitmap0 = QrUtils.getUrlBitmap(item.getThumb());
                                            // 确保在IO线程中执行网络请求
                                            if (bitmap0 != null) {
                                                // 生成圆角图片（半径20）
                                                Bitmap roundedBitmap = QrUtils.getRoundedBitmap(bitmap0, 20f);
                                                v.setImageViewBitmap(R.id.iv_news_img1, roundedBitmap);
                                                bitmap0.recycle(); // 释放原始图片内存
                                            }
                                        }
                                        if (!TextUtils.isEmpty(items.get(1).getThumb())) {
                                            Bitmap bitmap1 = QrUtils.getUrlBitmap(items.get(1).getThumb());
                                            // 确保在IO线程中执行网络请求
                                            if (bitmap1 != null) {
                                                // 生成圆角图片（半径20）
                                                Bitmap roundedBitmap = QrUtils.getRoundedBitmap(bitmap1, 20f);
                                                v.setImageViewBitmap(R.id.iv_news_img2, roundedBitmap);
                                                bitmap1.recycle(); // 释放原始图片内存
                                            }
                                        }
                                        if (!TextUtils.isEmpty(items.get(2).getThumb())) {
                                            Bitmap bitmap2 = QrUtils.getUrlBitmap(items.get(2).getThumb());
                                            // 确保在IO线程中执行网络请求
                                            if (bitmap2 != null) {
                                                // 生成圆角图片（半径20）
                                                Bitmap roundedBitmap = QrUtils.getRoundedBitmap(bitmap2, 20f);
                                                v.setImageViewBitmap(R.id.iv_news_img3, roundedBitmap);
                                                bitmap2.recycle(); // 释放原始图片内存
                                            }
                                        }
                                        if (!TextUtils.isEmpty(items.get(3).getThumb())) {
                                            Bitmap bitmap3 = QrUtils.getUrlBitmap(items.get(3).getThumb());
                                            // 确保在IO线程中执行网络请求
                                            if (bitmap3 != null) {
                                                // 生成圆角图片（半径20）
                                                Bitmap roundedBitmap = QrUtils.getRoundedBitmap(bitmap3, 20f);
                                                v.setImageViewBitmap(R.id.iv_news_img4, roundedBitmap);
                                                bitmap3.recycle(); // 释放原始图片内存
                                            }
                                        }
                                        awm.partiallyUpdateAppWidget(ids, v);
                                    }
                                }).start();
                            }
                        }
                    }
                } catch (Exception e) {
                    // A list too short for its layout, or a missing detail, ends here. isNEWS is
                    // cleared so that the next update fetches again.
                    e.printStackTrace();
                    isNEWS = false;
                }
            }

            // An error in the news request does nothing, and isNEWS keeps its current value.
            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccessList(ResponseListData r) {

            }
        });
    }

    /**
     * ---SHARE HANDLER
     */
    private static void loadShareData(Context c, RemoteViews v, int[] ids, AppWidgetManager awm) {
        //生成二维码
        Bitmap qrBitmap = QrUtils.createQrBitmap(c, "http://share.example/?code=123", 100);
        // The QR image is generated locally from the fixed string passed here, with 100 as its
        // size argument. When generation returns null, the image view keeps its old bitmap.
        if (qrBitmap != null) {
            v.setImageViewBitmap(R.id.iv_qr_code, qrBitmap);
        }
        // Pushed even without a QR bitmap. The push then repeats the layout actions recorded in
        // updateAll.
        awm.partiallyUpdateAppWidget(ids, v);
    }


}
