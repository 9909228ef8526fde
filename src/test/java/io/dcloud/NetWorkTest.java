/*
 * Runs NetWork.getexchangeRatio on a background thread against the local API server that startApi
 * starts. The listener hears nothing until the main looper is idled, and then gets code 1 with the
 * CNY rates.
 */
package io.dcloud;

import static io.dcloud.WidgetTestSupport.app;
import static io.dcloud.WidgetTestSupport.startApi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {

    @Test
    public void aBlockingCallPostsItsResultToTheMainLooper() throws Exception {
        startApi();
        AtomicReference<ResponseData> result = new AtomicReference<>();
        Thread call = new Thread(() -> NetWork.getexchangeRatio(app(), "tok-3", "CNY", new OnRequestResultListener() {
            @Override
            public void onSuccess(ResponseData data) {
                result.set(data);
            }

            @Override
            public void onSuccessList(ResponseListData data) {
            }

            @Override
            public void onError(String data) {
            }
        }));
        call.start();
        call.join();
        // join only waits for the request thread. onSuccess is posted to the main looper, which
        // Robolectric runs only when idled, so nothing has arrived yet.
        assertNull(result.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.get().getCode());
        // getData is turned back into JSON and parsed as ExChangeBean so the USD entry's rate
        // string can be read.
        ExChangeBean rates = new Gson().fromJson(new Gson().toJson(result.get().getData()), ExChangeBean.class);
        assertEquals("0.140449", rates.getList().get("USD").getRate());
    }
}
