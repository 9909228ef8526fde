/*
 * Drives a home-screen app widget with three tabs (rate, news, share) whose selected tab and
 * layout style are kept in a private SharedPreferences file and redrawn by updateAll. Clicks
 * arrive as broadcasts back to this provider: onReceive stores the new choice, then calls
 * updateAll, which rebuilds every view, pushes it, and starts a background loader for the selected
 * tab. The rate and news loaders run network requests and push their results into the same
 * RemoteViews object; the static isRATE and isNEWS flags stop a loaded tab from being fetched
 * again until the refresh button clears them. The switch and refresh icons spin through a frame
 * loop on the main Handler, where each frame is a broadcast that draws a rotated bitmap held in a
 * shared LRU cache.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All state here is static, because the system may create a new provider instance for each
 * broadcast; values survive only while the app process lives.
 */
public class MyAppWidget1 extends AppWidgetProvider {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Holds one of "RATE", "NEWS" or "SHARE"; readers fall back to "RATE" when it is unset.
     */
    private static final String KEY_SELECT = "select_tag";
    /**
     * True shows the lly_data_hl1 style and false shows lly_data_hl2; it defaults to true when
     * unset.
     */
    private static final String KEY_SWITCH = "select_switch";
    private static final String SP_WIDGET = "widget_sp1";
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";

    /**
     * ARGB colours: the selected tab's label is blue and the other two are gray.
     */
    private static final int COLOR_BLUE = 0xFF4780FF;
    private static final int COLOR_GRAY = 0xFF8E9499;

    /**
     * Refreshed from SpUtils at the start of each updateAll and read later by the loader threads,
     * so an empty value means the not-logged-in layout.
     */
    private static String token ="";
    private static String lang = "zh";


    // 动画参数
    private static final int ROTATION_DURATION_180 = 300;  // 180度动画时长(ms)
    private static final int ROTATION_DURATION_360 = 600;  // 360度动画时长(ms)
    /**
     * At 16 ms per frame, the 300 ms half turn takes roughly 19 frames and the 600 ms full turn
     * roughly 38; the real count depends on how late each post runs.
     */
    private static final int UPDATE_INTERVAL = 16;  // 动画帧间隔(ms)

    /**
     * Frame actions that only this class sends to itself; onReceive redraws one icon for them and
     * does not run updateAll.
     */
    private static final String ACTION_ROTATE_SWITCH = "ACTION_ROTATE_SWITCH";
    private static final String ACTION_ROTATE_UPDATE = "ACTION_ROTATE_UPDATE";

    /**
     * Unrotated icon bitmaps, built on first use and built again if they were recycled; every
     * rotated frame is derived from them.
     */
    private static Bitmap originalSwitchBitmap = null;
    private static Bitmap originalUpdateBitmap = null;

    // 点击防抖参数
    private static long lastUpdateClickTime = 0;
    /**
     * Shared by all widget instances through the static lastUpdateClickTime, which starts at 0, so
     * the first refresh click is never dropped.
     */
    private static final int CLICK_DELAY = 1000;

    // 旋转图片缓存
    private static LruCache<String, Bitmap> rotationCache;

    static {
        // Heap limit in kilobytes; with a 256 MB limit this is 262144 KB, so the cache below may
        // hold 32768 KB of bitmaps.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;

        rotationCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reports each entry's size in kilobytes, the same unit as cacheSize; a 96x96
                // ARGB_8888 bitmap counts as 36.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // updateAll looks up every instance of this provider itself, so the given appWidgetIds are
        // not used.
        updateAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Broadcasts without an action are ignored before any preference edit is started.
        if (action == null) return;

        long currentTime = System.currentTimeMillis();
        boolean refresh = false;
        SharedPreferences sp = context.getSharedPreferences(SP_WIDGET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Tab and style actions write preferences and set refresh; the two rotate actions only
        // redraw one icon.
        switch (action) {
            case "ACTION_RATE1":
                editor.putString(KEY_SELECT, "RATE");
                refresh = true;
                break;
            case "ACTION_NEWS1":
                editor.putString(KEY_SELECT, "NEWS");
                refresh = true;
                break;
            case "ACTION_SHARE1":
                editor.putString(KEY_SELECT, "SHARE");
                refresh = true;
                break;

            case "ACTION_SWITCH_STYLE1":
                // Reads the stored style with the same default as updateAll, so the first tap
                // turns it from true to false.
                boolean cur = sp.getBoolean(KEY_SWITCH, true);
                editor.putBoolean(KEY_SWITCH, !cur);
                // 0 is AppWidgetManager.INVALID_APPWIDGET_ID, so an intent without the extra
                // changes the style but plays no animation.
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                if (appWidgetId != 0) {
                    startSwitchRotationAnimation(context, appWidgetId);
                }
                refresh = true;
                break;
            case "ACTION_UPDATE1":
                // 防抖：CLICK_DELAY内不重复处理
                if (currentTime - lastUpdateClickTime < CLICK_DELAY) {
                    Log.d("Widget1", "Update click too fast or animating, skip");
                    // Returning here skips both editor.apply and updateAll, so a fast second tap
                    // changes nothing at all.
                    return;
                }
                lastUpdateClickTime = currentTime;
                // Clearing both flags makes the next updateAll fetch the rate or news tab again;
                // share data is rebuilt on every update anyway.
                MyAppWidget1.isRATE = false;
                MyAppWidget1.isNEWS = false;

                int appWidgetId2 = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                if (appWidgetId2 != 0) {
                    startUpdateRotationAnimation(context, appWidgetId2);
                }
                refresh = true;
                break;
            // A frame carries its angle in the "rotation" extra; refresh stays false, so no full
            // rebuild happens per frame.
            case ACTION_ROTATE_SWITCH:
                int appWidgetId3 = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                float rotation = intent.getFloatExtra("rotation", 0f);
                if (appWidgetId3 != 0) {
                    updateWidgetRotation(context, appWidgetId3, rotation, true);
                }
                break;

            case ACTION_ROTATE_UPDATE:
                int appWidgetId4 = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                float rotation2 = intent.getFloatExtra("rotation", 0f);
                if (appWidgetId4 != 0) {
                    updateWidgetRotation(context, appWidgetId4, rotation2, false);
                }
                break;

            default:
                break;
        }
        // Runs on every path past the switch, committing an empty edit for frame broadcasts; apply
        // writes in the background.
        editor.apply();
        // Runs after apply so updateAll reads the values just written; apply updates the in-memory
        // preferences at once.
        if (refresh) updateAll(context);
    }

    private void startSwitchRotationAnimation(Context context, int appWidgetId) {
        // uptimeMillis is monotonic, so changes to the wall clock cannot stretch or cut the
        // animation.
        final long startTime = SystemClock.uptimeMillis();

        // onReceive runs on the main thread, so the first frame runs only after the current
        // broadcast returns.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Progress is clamped to 1; at 150 ms elapsed it is 0.5, which gives a 90 degree
                // frame.
                float progress = Math.min(1f, elapsed / (float) ROTATION_DURATION_180);
                float rotation = 180f * progress;

                Intent animIntent = new Intent(context, MyAppWidget1.class);
                animIntent.setAction(ACTION_ROTATE_SWITCH);
                animIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                animIntent.putExtra("rotation", rotation);
                // Each frame goes back through onReceive as ACTION_ROTATE_SWITCH, which calls
                // updateWidgetRotation with this angle.
                context.sendBroadcast(animIntent);

                if (progress < 1f) {
                    handler.postDelayed(this, UPDATE_INTERVAL);
                } else {
                    // Once the half turn is complete, the icon is put back at angle 0 directly,
                    // and the frames cached for this run are dropped.
                    updateWidgetRotation(context, appWidgetId, 0f, true);
                    clearAnimationCache(true);
                }
            }
        });
    }

    private void startUpdateRotationAnimation(Context context, int appWidgetId) {
        final long startTime = SystemClock.uptimeMillis();

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Same loop as the switch animation, but over 600 ms and a full 360 degrees; at
                // 300 ms the frame angle is 180.
                float progress = Math.min(1f, elapsed / (float) ROTATION_DURATION_360);
                float rotation = 360f * progress;

                Intent animIntent = new Intent(context, MyAppWidget1.class);
                animIntent.setAction(ACTION_ROTATE_UPDATE);
                animIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                animIntent.putExtra("rotation", rotation);
                context.sendBroadcast(animIntent);

                if (progress < 1f) {
                    handler.postDelayed(this, UPDATE_INTERVAL);
                } else {
                    updateWidgetRotation(context, appWidgetId, 0f, false);
                    clearAnimationCache(false);
                }
            }
        });
    }

    private void clearAnimationCache(boolean isSwitch) {
        // The prefixes match the cache keys built in updateWidgetRotation, so only the finished
        // animation's frames are cleared.
        final String prefix = isSwitch ? "switch_" : "update_";
        // The 500 ms delay lets frame broadcasts still queued at the end find their bitmaps before
        // they are recycled.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (rotationCache != null) {
                Set<String> keys = rotationCache.snapshot().keySet();
                for (String key : keys) {
                    // The "0.0" entry, shown as the resting icon, is kept; at angle 0 the matrix
                    // is the identity, and createBitmap may return the source bitmap itself.
                    if (key.startsWith(prefix) && !key.equals(prefix + "0.0")) {
                        Bitmap bitmap = rotationCache.remove(key);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            // Only entries already taken out of the cache are recycled, so no
                            // later get can return a recycled bitmap.
                            bitmap.recycle();
                        }
                    }
                }
            }
        }, 500);
    }

    private void updateWidgetRotation(Context context, int appWidgetId, float rotation, boolean isSwitch) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // A fresh RemoteViews holding only the icon change; partiallyUpdateAppWidget merges
            // it, so the other views stay as they are.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout1);

            Bitmap originalBitmap = null;
            int viewId = 0;
            String cacheKey = "";

            if (isSwitch) {
                if (originalSwitchBitmap == null || originalSwitchBitmap.isRecycled()) {
                    originalSwitchBitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_switch));
                }
                originalBitmap = originalSwitchBitmap;
                viewId = R.id.iv_switch;
                // The float is turned to text with Java's float formatting, so 90f gives
                // "switch_90.0" and 0f gives "switch_0.0", the key that clearAnimationCache keeps.
                cacheKey = "switch_" + rotation;
            } else {
                if (originalUpdateBitmap == null || originalUpdateBitmap.isRecycled()) {
                    originalUpdateBitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_update));
                }
                originalBitmap = originalUpdateBitmap;
                viewId = R.id.iv_update;
                cacheKey = "update_" + rotation;
            }

            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                Bitmap cachedBitmap = rotationCache.get(cacheKey);
                // A miss, or a bitmap recycled elsewhere, is rebuilt and stored again under the
                // same key.
                if (cachedBitmap == null || cachedBitmap.isRecycled()) {
                    cachedBitmap = rotateBitmap(originalBitmap, rotation);
                    rotationCache.put(cacheKey, cachedBitmap);
                }

                views.setImageViewBitmap(viewId, cachedBitmap);
                // Only the given widget id is redrawn, and updateAll passes the first instance's
                // id in the click intents.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
            }

        } catch (Exception e) {
            // Any failure, such as a missing drawable, only logs, so a broken frame does not crash
            // the receiver.
            Log.e("Widget1", "updateWidgetRotation error: " + e.getMessage());
        }
    }

    private static Bitmap rotateBitmap(Bitmap original, float angle) {
        if (original == null || original.isRecycled()) return null;
        Matrix matrix = new Matrix();
        // The pivot is the bitmap centre, and createBitmap sizes the result to the rotated bounds:
        // a 100x100 icon at 45 degrees becomes about 142x142, which the ImageView then scales.
        matrix.postRotate(angle, original.getWidth() / 2f, original.getHeight() / 2f);
        return Bitmap.createBitmap(original, 0, 0,
                original.getWidth(), original.getHeight(), matrix, true);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned without copying, so it is the same object the
            // resources hold.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as solid colours, are drawn at 100x100
        // instead.
        if (width <= 0) width = 100;
        if (height <= 0) height = 100;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void updateAll(Context context) {
        try {
            SpUtils.init(context);
            // SpUtils must be initialised before getToken; the token decides which layout is shown
            // below.
            token = SpUtils.getToken();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, MyAppWidget1.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Returns before any view work when no instance of this widget is placed.
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                return;
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout1);

            SharedPreferences sp = context.getSharedPreferences(SP_WIDGET, Context.MODE_PRIVATE);
            // The defaults match onReceive: the rate tab and style 1 when nothing was saved yet.
            String select = sp.getString(KEY_SELECT, "RATE");
            boolean isSwitchOn = sp.getBoolean(KEY_SWITCH, true);

            //布局视图显示与隐藏
            if (TextUtils.isEmpty(token)) {
                views.setViewVisibility(R.id.iv_no_login, View.VISIBLE);
                views.setViewVisibility(R.id.ll_data, View.GONE);
                views.setViewVisibility(R.id.lly_open, View.GONE);
            } else {
                views.setViewVisibility(R.id.iv_no_login, View.GONE);
                views.setViewVisibility(R.id.ll_data, View.VISIBLE);
                views.setViewVisibility(R.id.lly_open, View.VISIBLE);
            }

            //切换样式点击
            Intent intentSwitch = new Intent(context, MyAppWidget1.class);
            intentSwitch.setAction("ACTION_SWITCH_STYLE1");
            // Only the first instance's id is sent, so with several widgets placed the animations
            // play on that one.
            intentSwitch.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
            // Each click target uses its own request code and action so the PendingIntents stay
            // separate, and FLAG_UPDATE_CURRENT refreshes the extras on one that already exists.
            PendingIntent switchPi = PendingIntent.getBroadcast(context, 104, intentSwitch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.iv_switch, switchPi);

            //刷新样式点击
            Intent intentUpdate = new Intent(context, MyAppWidget1.class);
            intentUpdate.setAction("ACTION_UPDATE1");
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
            PendingIntent updatePi = PendingIntent.getBroadcast(context, 105, intentUpdate,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.iv_update, updatePi);

            // The two style blocks are exclusive: exactly one of them is visible.
            views.setViewVisibility(R.id.lly_data_hl1, isSwitchOn ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.lly_data_hl2, isSwitchOn ? View.GONE : View.VISIBLE);

            // A stored value outside the three tabs leaves all labels gray and all tab bodies
            // hidden.
            views.setTextColor(R.id.tv_exchange_rate, select.equals("RATE") ? COLOR_BLUE : COLOR_GRAY);
            views.setTextColor(R.id.tv_tab_news, select.equals("NEWS") ? COLOR_BLUE : COLOR_GRAY);
            views.setTextColor(R.id.tv_share, select.equals("SHARE") ? COLOR_BLUE : COLOR_GRAY);

            views.setViewVisibility(R.id.lly_exchange, (select.equals("RATE")) ? View.VISIBLE : View.GONE);
            // The switch icon exists only on the rate tab, the refresh icon on every tab but
            // share, and lly_open on every tab but news.
            views.setViewVisibility(R.id.iv_switch, (select.equals("RATE")) ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.iv_update, (select.equals("SHARE")) ? View.GONE : View.VISIBLE);
            // Being set after the login check above, this call decides lly_open's final
            // visibility, because the last setter recorded on a RemoteViews wins.
            views.setViewVisibility(R.id.lly_open, (select.equals("NEWS")) ? View.GONE : View.VISIBLE);

            views.setViewVisibility(R.id.lly_news_activity, (select.equals("NEWS")) ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.lly_share, (select.equals("SHARE")) ? View.VISIBLE : View.GONE);

            // Click targets are attached before the first push, so the widget responds even before
            // any data arrives. The push comes before the loader starts, which then alone changes
            // these views. Every push here is partial: it adds to what the widget shows, so data
            // that an earlier load pushed stays while a loaded tab's loader is skipped.
            setupClickListeners(context, views);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);

            // Loads run off the main thread; select is fixed at this point, so a tab change during
            // the load does not redirect it.
            new Thread(() -> {
                switch (select) {
                    case "RATE":
                        // Skipped when an earlier load has already succeeded; ACTION_UPDATE1
                        // clears the flag.
                        if (!MyAppWidget1.isRATE) {
                            loadRateData(context, views, appWidgetIds, appWidgetManager);
                        }
                        break;
                    case "NEWS":
                        if (!MyAppWidget1.isNEWS) {
                            loadNewsData(context, views, appWidgetIds, appWidgetManager);
                        }
                        break;
                    case "SHARE":
                        // The share tab has no flag and rebuilds its QR code on every update.
                        loadShareData(context, views, appWidgetIds, appWidgetManager);
                        break;
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Widget1", "updateAll error: " + e.getMessage());
        }
    }

    /**
     * Uses request codes 101 to 103 for the tabs and 10086 for the app launch, none of which clash
     * with 104 and 105 used in updateAll.
     */
    private static void setupClickListeners(Context context, RemoteViews views) {
        Intent rateIntent = new Intent(context, MyAppWidget1.class);
        rateIntent.setAction("ACTION_RATE1");
        PendingIntent ratePi = PendingIntent.getBroadcast(context, 101,
                rateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tv_exchange_rate, ratePi);  //兑换比例

        Intent newsIntent = new Intent(context, MyAppWidget1.class);
        newsIntent.setAction("ACTION_NEWS1");
        PendingIntent newsPi = PendingIntent.getBroadcast(context, 102,
                newsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tv_tab_news, newsPi);  //新闻

        Intent shareIntent = new Intent(context, MyAppWidget1.class);
        shareIntent.setAction("ACTION_SHARE1");
        PendingIntent sharePi = PendingIntent.getBroadcast(context, 103,
                shareIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.tv_share, sharePi);  //分享

        //登录扫一扫
        Intent intentLogin = new Intent(context, PandoraEntryActivity.class);
        intentLogin.setAction(Intent.ACTION_MAIN);
        intentLogin.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launched activity receives "shortcut_open" set to "scan"; both the login image and
        // lly_open open it this way.
        intentLogin.putExtra("shortcut_open", "scan");
        // NEW_TASK is needed to start an activity from outside an activity, and CLEAR_TOP reuses
        // an instance already in the task.
        intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentLogin = PendingIntent.getActivity(context,
                10086, intentLogin, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.lly_open, pendingIntentLogin);
        views.setOnClickPendingIntent(R.id.iv_no_login, pendingIntentLogin);
    }

    //汇率数据加载
    public static boolean isRATE = false;
    /**
     * This needs at least one targetObj entry and at least three list entries. With fewer, or with
     * a rate that is not a number, the exception is caught and isRATE is cleared again, so the
     * next update asks once more.
     */
    private static void loadRateData(Context context, RemoteViews views, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // The callback may run on a thread that NetWork chooses; it edits the views object shared
        // with updateAll and pushes it again.
        NetWork.getJsdata(context, token, new OnRequestResultListener() {
            @Override
            public void onSuccess(ResponseData data) {
                if (data != null) {
                    try {
                        // Only code 1 counts as success; other codes leave the flag unset, so the
                        // next update asks again.
                        if (data.getCode() == 1){
                            // The flag is set before parsing, and the catch below clears it if
                            // parsing fails.
                            MyAppWidget1.isRATE = true;
                            Log.e("Widget1", "loadRateData: getJsdata= " + data.getData() );
                            // The untyped payload is written back to JSON and read as TargetBean,
                            // which converts it into typed fields.
                            String json = new Gson().toJson(data.getData());
                            TargetBean targetBean = new Gson().fromJson(json, TargetBean.class);
                            // targetObj[0] is the base currency and fills both style layouts;
                            // list[0] to list[2] are the three compared currencies.
                            views.setTextViewText(R.id.tv_name1, targetBean.getTargetObj().get(0).getName());
                            views.setTextViewText(R.id.tv_price1, targetBean.getTargetObj().get(0).getExpression());
                            views.setTextViewText(R.id.tv_price21, targetBean.getTargetObj().get(0).getExpression());
                            views.setTextViewText(R.id.tv_jcname, targetBean.getTargetObj().get(0).getCurrency());
                            views.setTextViewText(R.id.tv_qcname, targetBean.getTargetObj().get(0).getName());

                            views.setTextViewText(R.id.tv_name2, targetBean.getList().get(0).getName());
                            views.setTextViewText(R.id.tv_jcname2, targetBean.getList().get(0).getCurrency());
                            views.setTextViewText(R.id.tv_qcname2, targetBean.getList().get(0).getName());

                            views.setTextViewText(R.id.tv_name3, targetBean.getList().get(1).getName());
                            views.setTextViewText(R.id.tv_name4, targetBean.getList().get(2).getName());

                            views.setImageViewResource(R.id.iv_country1,ImgToos.getImgPath(context,targetBean.getTargetObj().get(0).getFlag()));
                            views.setImageViewResource(R.id.iv_country12,ImgToos.getImgPath(context, targetBean.getTargetObj().get(0).getFlag()));

                            views.setImageViewResource(R.id.iv_country2,ImgToos.getImgPath(context, targetBean.getList().get(0).getFlag()));
                            views.setImageViewResource(R.id.iv_country22,ImgToos.getImgPath(context, targetBean.getList().get(0).getFlag()));
                            views.setImageViewResource(R.id.iv_country3,ImgToos.getImgPath(context, targetBean.getList().get(1).getFlag()));
                            views.setImageViewResource(R.id.iv_country4,ImgToos.getImgPath(context, targetBean.getList().get(2).getFlag()));

                            // Names and flags are shown first; the prices follow once the second
                            // request returns.
                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);


                            new Thread(() -> {
                                // Asks for rates against the base currency of targetObj[0].
                                NetWork.getexchangeRatio(context, token, targetBean.getTargetObj().get(0).getCurrency(), new OnRequestResultListener() {
                                    @Override
                                    public void onSuccess(ResponseData data) {
                                        try {
                                            if (data != null && data.getCode() == 1) {
                                                Log.e("Widget1", "onSuccess: getexchangeRatio= " + data.getData() );
                                                String json = new Gson().toJson(data.getData());
                                                ExChangeBean exChangeBean = new Gson().fromJson(json, ExChangeBean.class);

                                                Map<String, ExChangeBean.ItemRateBean> list = exChangeBean.getList();
                                                // 当前“中心币种”的数值（比例）
                                                double expressionValue = Double.parseDouble(targetBean.getTargetObj().get(0).getExpression());

                                                for (Map.Entry<String, ExChangeBean.ItemRateBean> entry : list.entrySet()) {
                                                    String cy = entry.getKey();
                                                    double rate = Double.parseDouble(entry.getValue().getRate());//二次转换
                                                    if (cy.equals(targetBean.getList().get(0).getCurrency())) {
                                                        // Each price is base amount times rate, rounded to
                                                        // two places: with an expression of "100" and a rate
                                                        // of "7.1" it shows "710.00"; String.format uses the
                                                        // default locale, so the decimal mark may be a
                                                        // comma.
                                                        views.setTextViewText(R.id.tv_price2, String.format("%.2f", expressionValue * rate));
                                                        views.setTextViewText(R.id.tv_price22, String.format("%.2f", expressionValue * rate));
                                                    }
                                                    if (cy.equals(targetBean.getList().get(1).getCurrency())) {
                                                        views.setTextViewText(R.id.tv_price3, String.format("%.2f", expressionValue * rate));
                                                    }
                                                    if (cy.equals(targetBean.getList().get(2).getCurrency())) {
                                                        views.setTextViewText(R.id.tv_price4, String.format("%.2f", expressionValue * rate));
                                                    }
                                                }

                                                // Only currencies found in the response are changed;
                                                // prices for missing ones keep their earlier text.
                                                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Clearing the flag lets the next update fetch the
                                            // rate tab again.
                                            MyAppWidget1.isRATE = false;
                                        }
                                    }

                                    @Override
                                    public void onSuccessList(ResponseListData data) {

                                    }

                                    @Override
                                    public void onError(String data) {
                                        Log.d("TAG", "getexchangeRatio error: " + data);
                                    }

                                });

                            }).start();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        MyAppWidget1.isRATE = false;
                    }
                }
            }
            @Override
            public void onSuccessList(ResponseListData data) {

            }
            @Override
            public void onError(String data) {
                Log.d("TAG", "getJsdata error: " + data);
            }
        });
    }

    //新闻数据加载
    public static boolean isNEWS = false;
    /**
     * Set once news is shown; it is cleared only by the refresh click, so later tab switches reuse
     * the shown item.
     */
    private static void loadNewsData(Context context, RemoteViews views, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        NetWork.getInformation(context, token, new OnRequestResultListener() {
            @Override
            public void onSuccess(ResponseData data) {
                if (data != null) {
                    try {
                        if (data.getCode() == 1){
                            // As with rates, the flag is set before parsing; the catch below does
                            // not reset it.
                            MyAppWidget1.isNEWS = true;
                            Log.d("Widget1", "getInformation: " + data.getData());
                            String json = new Gson().toJson(data.getData());
                            InformationBean newsBean = new Gson().fromJson(json, InformationBean.class);
                            List<InformationBean.ItemInfo> newsItems = newsBean.getData();
                            if (newsItems != null && newsItems.size() > 0) {
                                // Only the first item is shown; an empty list leaves the tab as it
                                // was.
                                InformationBean.ItemInfo itemInfo = newsItems.get(0);
                                // An is_activity of 1 shows the item as an image banner; any other
                                // value shows the text card.
                                if (itemInfo.getIs_activity() == 1) {
                                    views.setViewVisibility(R.id.view_news_activity, View.VISIBLE);
                                    views.setViewVisibility(R.id.item_news_activity, View.GONE);

                                    Intent intentNewsActivity = new Intent(context, PandoraEntryActivity.class);
                                    if (itemInfo != null) {
                                        intentNewsActivity.putExtra("path", "/pageHome/activity?id=" + itemInfo.getId());
                                    }
                                    // 100862 for the banner and 100861 for the text card keep the
                                    // two PendingIntents apart.
                                    PendingIntent pendingIntentNewsActivity = PendingIntent.getActivity(context, 100862, intentNewsActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    views.setOnClickPendingIntent(R.id.view_news_activity, pendingIntentNewsActivity);

                                    // The banner needs a thumbnail; without one it is hidden again
                                    // below and the tab shows neither form.
                                    if (itemInfo.getThumb() != null && !TextUtils.isEmpty(itemInfo.getThumb())) {

                                        new Thread(() -> {
                                            Bitmap bitmap = QrUtils.getUrlBitmap(itemInfo.getThumb());
                                            if (bitmap != null) {
                                                Bitmap imgBitmap = QrUtils.getRoundedBitmap(bitmap, 20);
                                                views.setImageViewBitmap(R.id.view_news_activity, imgBitmap);
                                                // The downloaded bitmap is recycled once the rounded
                                                // one has been set on the view.
                                                bitmap.recycle();
                                            }
                                            // Pushes even when the download failed, so the
                                            // visibility and click changes above still reach the
                                            // widget.
                                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                        }).start();
                                    } else {
                                        // The banner view is hidden here as well as the text card,
                                        // so the news tab is left with no item.
                                        views.setViewVisibility(R.id.view_news_activity, View.GONE);
                                        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                    }
                                } else {
                                    // Hides the banner that an earlier activity item may have left
                                    // visible.
                                    views.setViewVisibility(R.id.view_news_activity, View.GONE);
                                    views.setViewVisibility(R.id.item_news_activity, View.VISIBLE);
                                    views.setTextViewText(R.id.tv_news_activity, itemInfo.getTitle());
                                    views.setTextViewText(R.id.tv_news_time, itemInfo.getPublish_time_text());
                                    views.setTextViewText(R.id.tv_news_content, itemInfo.getDetail().getSummary());
                                    //新闻内容点击跳转
                                    Intent intentNews = new Intent(context, PandoraEntryActivity.class);
                                    if (itemInfo != null) {
                                        intentNews.putExtra("path", "/pageHome/newDetails?id=" + itemInfo.getId());
                                    }
                                    PendingIntent pendingIntentNews = PendingIntent.getActivity(context, 100861, intentNews, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    views.setOnClickPendingIntent(R.id.item_news_activity, pendingIntentNews);
                                    // Text and the click target appear at once; the thumbnail
                                    // follows in its own push.
                                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                    // The thumbnail thread starts after this push, so it alone changes
                                    // the views from here on.
                                    if (itemInfo.getThumb() != null && !TextUtils.isEmpty(itemInfo.getThumb())) {
                                        new Thread(() -> {
                                            Bitmap bitmap = QrUtils.getUrlBitmap(itemInfo.getThumb());
                                            if (bitmap != null) {
                                                Bitmap imgBitmap = QrUtils.getRoundedBitmap(bitmap, 20);
                                                views.setImageViewBitmap(R.id.iv_news_image, imgBitmap);
                                                bitmap.recycle();
                                            }
                                            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
                                        }).start();
                                    }
                                }
                            }
                        }

                    }catch (Exception e) {
                        // A parse failure is only logged; isNEWS stays true, so the news tab waits
                        // for a refresh click before loading again.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccessList(ResponseListData data) {

            }

            @Override
            public void onError(String data) {
                Log.d("TAG", "getInformation error: " + data);
            }

        });

    }

    //分享数据加载
    private static void loadShareData(Context context, RemoteViews views, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        String url = "http://app.example/?code=123";
        // The QR bitmap is built from a fixed string with the size argument 100, and nothing here
        // caches it.
        Bitmap qrBitmap = QrUtils.createQrBitmap(context, url, 100);
        if (qrBitmap != null) {
            views.setImageViewBitmap(R.id.iv_share_qrcode, qrBitmap);
        }
        // Pushes even when no QR bitmap was built, leaving iv_share_qrcode as it was.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
    }

}
