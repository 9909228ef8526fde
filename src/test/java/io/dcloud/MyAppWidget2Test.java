package io.dcloud;

import static io.dcloud.MyAppWidget1Test.decodeQr;
import static io.dcloud.WidgetTestSupport.bitmap;
import static io.dcloud.WidgetTestSupport.click;
import static io.dcloud.WidgetTestSupport.idleUntil;
import static io.dcloud.WidgetTestSupport.place;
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
        MyAppWidget2.isRATE = false;
    }

    private static View placeLoaded() {
        View w = place("tok-5", MyAppWidget2.class, R.layout.widget_layout2);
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
        assertEquals(View.INVISIBLE, w.findViewById(R.id.iv_update).getVisibility());
        idleUntil("QR code", () -> bitmap(w, R.id.iv_qr_code) != null);
        assertEquals("http://share.widget.example/?code=123", decodeQr(bitmap(w, R.id.iv_qr_code)));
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
        Field field = MyAppWidget2.class.getDeclaredField("rotationCache");
        field.setAccessible(true);
        Set<String> keys = ((LruCache<String, Bitmap>) field.get(null)).snapshot().keySet();
        assertEquals(Collections.singleton("update_0.0"),
                keys.stream().filter(k -> k.startsWith("update_")).collect(Collectors.toSet()));
        assertFalse(keys.contains("switch_0.0"));
    }
}
