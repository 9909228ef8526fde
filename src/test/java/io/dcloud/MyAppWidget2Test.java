/*
 * Tests widget 2, which shows a target currency and one other, against the local test API through
 * WidgetTestSupport. setUp resets isRATE on all three widget classes because one test places all
 * three at once. Besides the rate and share tabs, the tests check what survives launcher rebuilds,
 * that a malformed rate crashes nothing, and the frames the refresh spin leaves cached, which are
 * read through reflection.
 */
package io.dcloud;

import static io.dcloud.MyAppWidget1Test.decodeQr;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.dalrolor.mhls.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidget2Test {

    @Before
    public void setUp() throws Exception {
        startApi();
        WidgetTestSupport.forgetLastUpdateTap(MyAppWidget2.class);
        MyAppWidget1.isRATE = false;
        MyAppWidget2.isRATE = false;
        MyAppWidget3.isRATE = false;
    }

    private static View placeLoaded() {
        View w = place("tok-5", MyAppWidget2.class, R.layout.widget_layout2);
        // For tok-5 the target is USD at 1 and the row in tv_price3 is CNY at 7.12; the wait ends
        // once that price appears.
        idleUntil("rate", () -> "7.12".equals(text(w, R.id.tv_price3)));
        return w;
    }

    @Test
    public void rateTabShowsTheTargetAndTheFirstCurrencyPricedFromTheTargetExpression() {
        View w = placeLoaded();
        assertEquals("美元", text(w, R.id.tv_name1));
        assertEquals("1", text(w, R.id.tv_price1));
        assertEquals("人民币", text(w, R.id.tv_name3));
        assertTrue(visible(w, R.id.lly_exchange));
        assertFalse(visible(w, R.id.lly_share));
    }

    @Test
    public void shareTabShowsTheQrCodeAndHidesTheRefresh() throws Exception {
        View w = placeLoaded();
        click(w, R.id.tv_share);
        assertTrue(visible(w, R.id.lly_share));
        assertFalse(visible(w, R.id.lly_exchange));
        // On the share tab the refresh icon is INVISIBLE rather than GONE, so it keeps its place
        // in the layout.
        assertEquals(View.INVISIBLE, w.findViewById(R.id.iv_update).getVisibility());
        idleUntil("QR code", () -> bitmap(w, R.id.iv_qr_code) != null);
        assertEquals("http://share.widget.example/?code=123", decodeQr(bitmap(w, R.id.iv_qr_code)));
    }

    @Test
    public void rateStaysThroughTheShareTabAndTheSpinWhenTheLauncherRebuildsTheWidget() {
        rebuildOnFullUpdate();
        int id = placeId(app(), "tok-5", MyAppWidget2.class, R.layout.widget_layout2);
        idleUntil("rate", () -> "7.12".equals(text(shown(id), R.id.tv_price3)));
        click(shown(id), R.id.tv_share);
        // Waiting for the QR bitmap lets the share tab's background work finish before the test
        // switches back to the rates.
        idleUntil("QR code", () -> bitmap(shown(id), R.id.iv_qr_code) != null);
        click(shown(id), R.id.tv_exchange_rate);
        assertEquals("人民币", text(shown(id), R.id.tv_name3));
        assertEquals("7.12", text(shown(id), R.id.tv_price3));

        // Storing tok-3 turns the reload into a CNY target, so the second row becomes USD at
        // 14.04, and it must still show after the 700 ms spin and its rebuilds.
        SpUtils.setToken("tok-3");
        click(shown(id), R.id.iv_update);
        idleUntil("reload", () -> "14.04".equals(text(shown(id), R.id.tv_price3)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("美元", text(shown(id), R.id.tv_name3));
        assertEquals("14.04", text(shown(id), R.id.tv_price3));
    }

    @Test
    public void aRateThatIsNotANumberCrashesNoWidgetAndLeavesTheRatesToLoadAgain() throws Exception {
        // Makes the test API answer with a rate that is not a number, for all three widgets placed
        // with tok-3.
        WidgetTestSupport.serveANonNumericRate();
        View w1 = place("tok-3", MyAppWidget1.class, R.layout.widget_layout1);
        View w2 = place("tok-3", MyAppWidget2.class, R.layout.widget_layout2);
        // To pass, the names must show and every isRATE must fall back to false; an exception
        // thrown by a widget on the main looper would surface through the idling and fail the
        // test.
        View w3 = place("tok-3", MyAppWidget3.class, R.layout.widget_layout3);
        // The names come with the flag set; the rates' answer comes after them.
        idleUntil("rates' answers", () -> "美元".equals(text(w1, R.id.tv_name2))
                && "美元".equals(text(w2, R.id.tv_name3)) && "美元".equals(text(w3, R.id.tv_name2))
                && !MyAppWidget1.isRATE && !MyAppWidget2.isRATE && !MyAppWidget3.isRATE);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refreshReloadsAndTheSpinEndsOnTheUpdateIconWithItsFramesPurged() throws Exception {
        View w = placeLoaded();
        SpUtils.setToken("tok-3");
        click(w, R.id.iv_update);
        idleUntil("reload", () -> "14.04".equals(text(w, R.id.tv_price3)));
        assertEquals("人民币", text(w, R.id.tv_name1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // rotationCache is a private static LruCache of icon frames with keys such as update_0.0,
        // so the test reaches it by reflection.
        Field field = MyAppWidget2.class.getDeclaredField("rotationCache");
        field.setAccessible(true);
        Set<String> keys = ((LruCache<String, Bitmap>) field.get(null)).snapshot().keySet();
        // After the 1500 ms spin the only update_ entry left is the 0.0 frame, and there is no
        // switch_0.0 entry.
        assertEquals(Collections.singleton("update_0.0"),
                keys.stream().filter(k -> k.startsWith("update_")).collect(Collectors.toSet()));
        assertFalse(keys.contains("switch_0.0"));
    }
}
