/*
 * Tests widget 3, the largest layout, which lists ten currencies in its first style, five rows in
 * its second and several news items, against the local test API. Graphics run in native mode so
 * that the rounded thumbnails hold real pixels that can be compared. Tests read views through
 * WidgetTestSupport and reset isRATE and isNEWS first, since these static flags otherwise outlive
 * a test.
 */
package io.dcloud;

import static io.dcloud.MyAppWidget1Test.decodeQr;
import static io.dcloud.MyAppWidget1Test.nextStartedActivity;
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dalrolor.mhls.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the rounded thumbnails for real
public class MyAppWidget3Test {
    /**
     * NAMES and PRICES list rows 1 to 10 of the first style in display order, so index i is row i
     * + 1.
     */
    private static final int[] NAMES = {R.id.tv_name1, R.id.tv_name2, R.id.tv_name3, R.id.tv_name4,
            R.id.tv_name5, R.id.tv_name6, R.id.tv_name7, R.id.tv_name8, R.id.tv_name9, R.id.tv_name10};
    private static final int[] PRICES = {R.id.tv_price1, R.id.tv_price2, R.id.tv_price3, R.id.tv_price4,
            R.id.tv_price5, R.id.tv_price6, R.id.tv_price7, R.id.tv_price8, R.id.tv_price9, R.id.tv_price10};
    /** Rows 2 to 6 of the second style: full name, code, price, flag. */
    private static final int[][] STYLE2_ROWS = {
            {R.id.tv_qcname2, R.id.tv_jcname2, R.id.tv_price22, R.id.iv_country22},
            {R.id.tv_qcname3, R.id.tv_jcname3, R.id.tv_price23, R.id.iv_country23},
            {R.id.tv_qcname4, R.id.tv_jcname4, R.id.tv_price24, R.id.iv_country24},
            {R.id.tv_qcname5, R.id.tv_jcname5, R.id.tv_price25, R.id.iv_country25},
            {R.id.tv_qcname6, R.id.tv_jcname6, R.id.tv_price26, R.id.iv_country26}};

    @Before
    public void setUp() throws Exception {
        startApi();
        WidgetTestSupport.forgetLastUpdateTap(MyAppWidget3.class);
        MyAppWidget3.isRATE = false;
        MyAppWidget3.isNEWS = false;
    }

    /** Places widget 3 for tok-3 (CNY 100; USD, EUR, HKD) and waits for its RATE load. */
    private static View placeLoaded() {
        View w = place("tok-3", MyAppWidget3.class, R.layout.widget_layout3);
        // tv_price10 is the tenth row, GBP at 11.10 for tok-3, so the wait ends on the last row's
        // price.
        idleUntil("rates", () -> "11.10".equals(text(w, R.id.tv_price10)));
        return w;
    }

    @Test
    public void rateTabFillsTenRowsFromTheDefaultListInItsOrder() {
        View w = placeLoaded();
        // Rows follow the order of the user's list: the target CNY at 100, then each other
        // currency priced from it, for example USD at 14.04 and JPY at 2099.72.
        String[] names = {"人民币", "美元", "欧元", "港币", "新台币", "澳门元", "日元", "韩元", "俄罗斯卢布", "英镑"};
        String[] prices = {"100", "14.04", "12.92", "109.55", "452.25", "112.92", "2099.72", "19382.02",
                "1299.16", "11.10"};
        for (int i = 0; i < 10; i++) {
            assertEquals(names[i], text(w, NAMES[i]));
            assertEquals(prices[i], text(w, PRICES[i]));
        }
    }

    private static void assertStyle2Rows(View w, String[][] rows) {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 3; j++) {
                // The failure message carries the row number, so i = 0 reports as row 2 to match
                // the layout's ids.
                assertEquals("row " + (i + 2), rows[i][j], text(w, STYLE2_ROWS[i][j]));
            }
            int flag = shadowOf(((ImageView) w.findViewById(STYLE2_ROWS[i][3])).getDrawable()).getCreatedFromResId();
            // Flags are compared by resource entry name, such as us or cn, rather than by numeric
            // id, so the expected rows stay readable.
            assertEquals("row " + (i + 2), rows[i][3], app().getResources().getResourceEntryName(flag));
        }
    }

    @Test
    public void secondStyleRowsNameTheCurrencyWhosePriceTheyShowAndRefreshReloads() {
        View w = place("tok-4", MyAppWidget3.class, R.layout.widget_layout3);
        // For tok-4 the wait ends when row six of the second style shows TWD at 452.25.
        idleUntil("rates", () -> "452.25".equals(text(w, R.id.tv_price26)));
        click(w, R.id.iv_switch);
        assertFalse(visible(w, R.id.lly_data_hl1));
        assertTrue(visible(w, R.id.lly_data_hl2));
        // Each second-style row must name the same currency as the price it shows; TWD appears
        // with the cn flag.
        assertStyle2Rows(w, new String[][]{{"美元", "USD", "14.04", "us"}, {"欧元", "EUR", "12.92", "eu"},
                {"日元", "JPY", "2099.72", "jp"}, {"英镑", "GBP", "11.10", "gb"}, {"新台币", "TWD", "452.25", "cn"}});

        // The refresh uses the newly stored tok-5, whose USD target moves CNY into row two at 7.12
        // and HKD into row six at 7.80.
        SpUtils.setToken("tok-5");
        click(w, R.id.iv_update);
        idleUntil("reload", () -> "7.80".equals(text(w, R.id.tv_price26)));
        assertStyle2Rows(w, new String[][]{{"人民币", "CNY", "7.12", "cn"}, {"欧元", "EUR", "0.92", "eu"},
                {"日元", "JPY", "149.50", "jp"}, {"英镑", "GBP", "0.79", "gb"}, {"港币", "HKD", "7.80", "hk"}});

        // A second widget pinned for a user with nine currencies, as doWgtFun(3) does it: the new
        // widget and the refreshed one both show the list's first five entries in rows 2-6.
        MyAppWidget3.isRATE = false;
        View fresh = place("tok-9", MyAppWidget3.class, R.layout.widget_layout3);
        // Both the new widget and the one already shown must end up with the tok-9 rows; the
        // lambda captures view, which is effectively final in each iteration.
        for (View view : new View[]{fresh, w}) {
            idleUntil("nine", () -> "112.92".equals(text(view, R.id.tv_price26)));
            assertStyle2Rows(view, new String[][]{{"美元", "USD", "14.04", "us"}, {"欧元", "EUR", "12.92", "eu"},
                    {"新台币", "TWD", "452.25", "cn"}, {"港币", "HKD", "109.55", "hk"}, {"澳门元", "MOP", "112.92", "mo"}});
        }
    }

    @Test
    public void ratesStayThroughTheNewsTabAndTheSwitchSpinWhenTheLauncherRebuildsTheWidget() {
        // Launcher rebuilds are on, so shown(id) is fetched after every click instead of keeping a
        // stale View.
        rebuildOnFullUpdate();
        int id = placeId(app(), "tok-3", MyAppWidget3.class, R.layout.widget_layout3);
        idleUntil("rates", () -> "11.10".equals(text(shown(id), R.id.tv_price10)));
        click(shown(id), R.id.tv_tab_news);
        idleUntil("news", () -> bitmap(shown(id), R.id.iv_news_img4) != null);
        click(shown(id), R.id.tv_exchange_rate);
        assertEquals("英镑", text(shown(id), R.id.tv_name10));
        // The rates are back at once after the news tab, and after the spin the second style's row
        // three shows EUR at 12.92.
        assertEquals("11.10", text(shown(id), R.id.tv_price10));

        click(shown(id), R.id.iv_switch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(visible(shown(id), R.id.lly_data_hl2));
        assertEquals("EUR", text(shown(id), R.id.tv_jcname3));
        assertEquals("12.92", text(shown(id), R.id.tv_price23));
    }

    private static int centre(Bitmap bitmap) {
        // One centre pixel is enough to tell the served thumbnails apart.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void newsBannerRowsShowItems4And5WithTheirOwnThumbnails() {
        View w = placeLoaded();
        click(w, R.id.tv_tab_news);
        idleUntil("news", () -> bitmap(w, R.id.iv_news_img4) != null);
        assertTrue(visible(w, R.id.view_news_activity));
        assertFalse(visible(w, R.id.item_news2));
        assertEquals("日本央行会议临近，日元短线波动明显。", text(w, R.id.tv_news_content3));
        assertEquals("港币兑美元维持在7.80附近窄幅波动。", text(w, R.id.tv_news_content4));
        // The expected thumbnails are fetched straight from the test server with getUrlBitmap on
        // the test thread, for comparison.
        String thumbs = System.getProperty("widget.api.url") + "thumb/";
        int thumb4 = centre(QrUtils.getUrlBitmap(thumbs + "4.png"));
        // Thumbnails 3 and 4 differ at the centre, so the checks prove that row three shows item
        // 4's thumbnail and row four item 5's, not a neighbour's.
        assertNotEquals(thumb4, centre(QrUtils.getUrlBitmap(thumbs + "3.png")));
        assertEquals(thumb4, centre(bitmap(w, R.id.iv_news_img3)));
        assertEquals(centre(QrUtils.getUrlBitmap(thumbs + "5.png")), centre(bitmap(w, R.id.iv_news_img4)));
        // Row three opens the article of item 4.
        click(w, R.id.item_news3);
        assertEquals("/pageHome/newDetails?id=4", nextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void newsStartingWithATextItemShowsFourItemsThatOpenTheirArticles() throws Exception {
        // With a text item first, the banner is hidden and the rows show plain items, with row two
        // opening item 3.
        WidgetTestSupport.textNewsFirst();
        View w = placeLoaded();
        click(w, R.id.tv_tab_news);
        idleUntil("news", () -> bitmap(w, R.id.iv_news_img4) != null);
        assertFalse(visible(w, R.id.view_news_activity));
        assertEquals("2026-11-30 18:20", text(w, R.id.tv_news_time1));
        assertEquals("欧元区11月通胀率低于预期，欧元承压。", text(w, R.id.tv_news_content2));
        assertEquals("港币兑美元维持在7.80附近窄幅波动。", text(w, R.id.tv_news_content4));
        click(w, R.id.item_news2);
        assertEquals("/pageHome/newDetails?id=3", nextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void shareTabShowsTheQrCode() throws Exception {
        View w = placeLoaded();
        click(w, R.id.tv_share);
        assertTrue(visible(w, R.id.lly_share));
        idleUntil("QR code", () -> bitmap(w, R.id.iv_qr_code) != null);
        // The share QR code is decoded to check that it carries the code 123.
        assertEquals("http://share.example/?code=123", decodeQr(bitmap(w, R.id.iv_qr_code)));
    }
}
