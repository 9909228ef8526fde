/*
 * Exercises widget 1 under Robolectric against the local test API. Each test places the widget for
 * a token through WidgetTestSupport, lets the main looper run until the load shows, then clicks
 * views and checks texts, visibility, drawables and started intents. The token chooses the served
 * data: tok-3 gives a CNY target with USD, EUR and HKD, while tok-4 puts JPY in the fourth row.
 */
package io.dcloud;

import static io.dcloud.WidgetTestSupport.app;
import static io.dcloud.WidgetTestSupport.bitmap;
import static io.dcloud.WidgetTestSupport.click;
import static io.dcloud.WidgetTestSupport.idleUntil;
import static io.dcloud.WidgetTestSupport.place;
import static io.dcloud.WidgetTestSupport.placeId;
import static io.dcloud.WidgetTestSupport.rebuildOnFullUpdate;
import static io.dcloud.WidgetTestSupport.shown;
import static io.dcloud.WidgetTestSupport.startApi;
import static io.dcloud.WidgetTestSupport.text;
import static io.dcloud.WidgetTestSupport.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.mhls.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidget1Test {

    @Before
    public void setUp() throws Exception {
        startApi();
        WidgetTestSupport.forgetLastUpdateTap(MyAppWidget1.class);
        // isRATE and isNEWS are static, so they are reset before every test; left true by an
        // earlier test they could hold back this test's load.
        MyAppWidget1.isRATE = false;
        MyAppWidget1.isNEWS = false;
    }

    /** Reads the QR code that a widget shows. */
    static String decodeQr(Bitmap qr) throws Exception {
        // Copies the bitmap's ARGB pixels row by row so ZXing can read them as luminance; decode
        // throws if no code is found, which fails the calling test instead of returning null.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Places widget 1 for tok-3 and waits for its first (RATE) load, which pushes its own views. */
    static View placeLoaded(Context context) {
        View w = place(context, "tok-3", MyAppWidget1.class, R.layout.widget_layout1);
        // tv_price4, the fourth row, holds 109.55 only after the tok-3 rates have arrived, so the
        // wait ends once the rate load has been applied.
        idleUntil("rates", () -> "109.55".equals(text(w, R.id.tv_price4)));
        return w;
    }

    private static int flag(View w, int id) {
        // Reads the resource id the ImageView's drawable was created from, so flags are compared
        // with R.drawable entries rather than by their pixels.
        return shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Intent nextStartedActivity() {
        // Each call takes one intent from the application's queue of started activities and gives
        // null when none is left, so a test calls it once per click.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void rateTabShowsTargetAndThreeCurrenciesPricedFromTheTargetExpression() {
        View w = placeLoaded(app());
        assertEquals("人民币", text(w, R.id.tv_name1));
        // The target CNY shows its amount of 100 and the other rows are priced from it: USD reads
        // 14.04 both in the first style's tv_price2 and in the still hidden second style's
        // tv_price22, so one load fills both styles.
        assertEquals("100", text(w, R.id.tv_price1));
        assertEquals("CNY", text(w, R.id.tv_jcname));
        assertEquals("美元", text(w, R.id.tv_name2));
        assertEquals("14.04", text(w, R.id.tv_price2));
        assertEquals("14.04", text(w, R.id.tv_price22));
        assertEquals("欧元", text(w, R.id.tv_name3));
        assertEquals("12.92", text(w, R.id.tv_price3));
        assertEquals("港币", text(w, R.id.tv_name4));
        assertEquals(R.drawable.cn, flag(w, R.id.iv_country1));
        assertEquals(R.drawable.hk, flag(w, R.id.iv_country4));
        assertTrue(visible(w, R.id.lly_data_hl1));
        assertFalse(visible(w, R.id.lly_data_hl2));
    }

    @Test
    public void noTokenShowsTheLoginImageThatOpensTheAppToScan() {
        // An empty token stands for a logged-out user: the data area is hidden and only the login
        // image shows.
        View w = place("", MyAppWidget1.class, R.layout.widget_layout1);
        assertTrue(visible(w, R.id.iv_no_login));
        assertFalse(visible(w, R.id.ll_data));
        click(w, R.id.iv_no_login);
        Intent opened = nextStartedActivity();
        assertEquals(PandoraEntryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("scan", opened.getStringExtra("shortcut_open"));
    }

    @Test
    public void newsTabShowsTheActivityBannerThatOpensItsPageAndShareTabShowsTheQrCode() throws Exception {
        View w = placeLoaded(app());
        click(w, R.id.tv_tab_news);
        assertTrue(visible(w, R.id.lly_news_activity));
        assertFalse(visible(w, R.id.lly_exchange));
        assertFalse(visible(w, R.id.lly_open));
        assertEquals(0xFF4780FF, ((TextView) w.findViewById(R.id.tv_tab_news)).getCurrentTextColor());
        // The banner image is fetched off the main thread, so the test waits for its bitmap; while
        // the banner shows, the text card item_news_activity stays hidden.
        idleUntil("banner", () -> bitmap(w, R.id.view_news_activity) != null);
        assertFalse(visible(w, R.id.item_news_activity));
        click(w, R.id.view_news_activity);
        assertEquals("/pageHome/activity?id=1", nextStartedActivity().getStringExtra("path"));

        click(w, R.id.tv_share);
        assertTrue(visible(w, R.id.lly_share));
        assertFalse(visible(w, R.id.iv_update));
        idleUntil("QR code", () -> bitmap(w, R.id.iv_share_qrcode) != null);
        // The QR bitmap is decoded back into text to prove it encodes the share address with the
        // code 123.
        assertEquals("http://app.example/?code=123", decodeQr(bitmap(w, R.id.iv_share_qrcode)));
    }

    @Test
    public void newsTabShowsATextItemAsACardThatOpensTheArticle() throws Exception {
        WidgetTestSupport.textNewsFirst();
        View w = placeLoaded(app());
        click(w, R.id.tv_tab_news);
        // The card shows the item's title, its publish time text and the summary from its detail;
        // the thumbnail arrives later than the texts, hence the second wait.
        idleUntil("text card", () -> "美元指数小幅回落".equals(text(w, R.id.tv_news_activity)));
        assertTrue(visible(w, R.id.item_news_activity));
        assertFalse(visible(w, R.id.view_news_activity));
        assertEquals("2026-11-30 18:20", text(w, R.id.tv_news_time));
        assertEquals("美元兑主要货币走弱，人民币中间价上调。", text(w, R.id.tv_news_content));
        idleUntil("thumbnail", () -> bitmap(w, R.id.iv_news_image) != null);
        click(w, R.id.item_news_activity);
        assertEquals("/pageHome/newDetails?id=2", nextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void switchTurnsToTheSecondStyleAndRefreshReloadsWithTheCurrentToken() {
        View w = placeLoaded(app());
        click(w, R.id.iv_switch);
        assertFalse(visible(w, R.id.lly_data_hl1));
        assertTrue(visible(w, R.id.lly_data_hl2));
        assertEquals("美元", text(w, R.id.tv_qcname2));
        assertEquals("USD", text(w, R.id.tv_jcname2));
        // Advancing the looper clock by 400 ms lets the timed switch spin run to its end, after
        // which iv_switch holds a bitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(bitmap(w, R.id.iv_switch));

        // The refresh reads the token stored at tap time, not the one the widget was placed with:
        // tok-4 puts JPY at 2099.72 in row four, where tok-3 had HKD.
        SpUtils.setToken("tok-4");
        click(w, R.id.iv_update);
        idleUntil("reload", () -> "日元".equals(text(w, R.id.tv_name4))
                && "2099.72".equals(text(w, R.id.tv_price4)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNotNull(bitmap(w, R.id.iv_update));
    }

    @Test
    public void ratesStayThroughTheNewsTabAndTheSwitchSpinWhenTheLauncherRebuildsTheWidget() {
        // With launcher rebuilds on, each full update replaces the shown view, so shown(id) is
        // fetched again after every step instead of being kept in a variable.
        rebuildOnFullUpdate();
        int id = placeId(app(), "tok-3", MyAppWidget1.class, R.layout.widget_layout1);
        idleUntil("rates", () -> "109.55".equals(text(shown(id), R.id.tv_price4)));
        click(shown(id), R.id.tv_tab_news);
        idleUntil("banner", () -> bitmap(shown(id), R.id.view_news_activity) != null);
        click(shown(id), R.id.tv_exchange_rate);
        // Back on the rate tab the rates show without any wait, so the full update sent for the
        // tab change must carry them.
        assertEquals("港币", text(shown(id), R.id.tv_name4));
        assertEquals("109.55", text(shown(id), R.id.tv_price4));

        click(shown(id), R.id.iv_switch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(visible(shown(id), R.id.lly_data_hl2));
        assertEquals("USD", text(shown(id), R.id.tv_jcname2));
        assertEquals("14.04", text(shown(id), R.id.tv_price22));
    }

    @Test
    public void widgetTransActOpensWidget1OnTheNamedTabAndCloses() {
        Intent intent = new Intent(app(), WidgetTransAct1.class).putExtra("tab", "NEWS");
        ActivityController<WidgetTransAct1> controller = Robolectric.buildActivity(WidgetTransAct1.class, intent);
        // Robolectric gives each context its own AppWidgetManager: place the widget where the
        // activity looks.
        View w = placeLoaded(controller.get());
        // The widget is placed before create() because create runs onCreate, which applies the tab
        // and finishes the activity straight away.
        WidgetTransAct1 activity = controller.create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(visible(w, R.id.lly_news_activity));
        assertFalse(visible(w, R.id.lly_exchange));
    }
}
