package io.dcloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.api.WidgetApiServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * Shared test plumbing: the stand-in API server, placing widgets as a launcher would, and waiting
 * for the widgets' background loads.
 */
final class WidgetTestSupport {
    private WidgetTestSupport() {
    }

    /**
     * Starts the stand-in API once per JVM on a copy of the shipped data file, points NetWork's
     * base URL setting at it, and puts the shipped data back into the copy.
     */
    static synchronized void startApi() throws IOException {
        if (System.getProperty("widget.api.url") == null) {
            Path copy = Files.createTempFile("widget-api", ".json");
            copy.toFile().deleteOnExit();
            System.setProperty("widget.api.data", copy.toString());
            System.setProperty("widget.api.url", WidgetApiServer.start(0, copy.toString()).baseUrl());
        }
        Files.copy(Paths.get("stubs/widget-api-data.json"), Paths.get(System.getProperty("widget.api.data")),
                StandardCopyOption.REPLACE_EXISTING);
        pointNetWorkAt(System.getProperty("widget.api.url"));
    }

    /** The update button's debounce outlives a test; each test starts with no recent tap. */
    static void forgetLastUpdateTap(Class<? extends AppWidgetProvider> widget) throws ReflectiveOperationException {
        Field lastTap = widget.getDeclaredField("lastUpdateClickTime");
        lastTap.setAccessible(true);
        lastTap.set(null, 0L);
    }

    /** NetWork reads its base URL setting once; tests that swap the server set it here. */
    private static void pointNetWorkAt(String baseUrl) {
        try {
            Field httpUrl = NetWork.class.getDeclaredField("httpUrl");
            httpUrl.setAccessible(true);
            httpUrl.set(null, baseUrl);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Until the next startApi, NetWork asks a server of the test's own, which passes each request
     * on to the stand-in but answers the rates with one that is not a number.
     */
    static void serveANonNumericRate() throws IOException {
        String standIn = System.getProperty("widget.api.url");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apiv1/", ex -> {
            String request = ex.getRequestURI().toString().substring("/apiv1/".length());
            byte[] body = request.startsWith("index/exchangeRatio")
                    ? "{\"code\":1,\"msg\":\"\",\"data\":{\"list\":{\"CNY\":{\"rate\":\"n/a\"}}}}".getBytes(StandardCharsets.UTF_8)
                    : new URL(standIn + request).openStream().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        pointNetWorkAt("http://127.0.0.1:" + server.getAddress().getPort() + "/apiv1/");
    }

    /** Moves the first news item, the activity, to the end, so the list starts with text items. */
    static void textNewsFirst() throws IOException {
        Path path = Paths.get(System.getProperty("widget.api.data"));
        JsonObject data = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        JsonArray news = data.getAsJsonArray("news");
        news.add(news.remove(0));
        Files.writeString(path, data.toString());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static View place(String token, Class<? extends AppWidgetProvider> provider, int layout) {
        return place(app(), token, provider, layout);
    }

    static View place(Context context, String token, Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(placeId(context, token, provider, layout));
    }

    /** Stores the token, then places the widget; the launcher's onUpdate starts its first load. */
    static int placeId(Context context, String token, Class<? extends AppWidgetProvider> provider, int layout) {
        SpUtils.init(app());
        SpUtils.setToken(token);
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, layout);
    }

    /**
     * From now on the launcher builds a widget anew from each full update, as it does whenever it
     * inflates the widget again: a full update that leaves something out loses it. Partial updates
     * still add to what the widget shows.
     */
    static void rebuildOnFullUpdate() {
        shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** What the placed widget shows now; a full update may have replaced its view. */
    static View shown(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(appWidgetId);
    }

    /**
     * Runs the main looper until the condition holds; the loads run on their own threads. Counts
     * real sleeps, as Robolectric's clock stands still.
     */
    static void idleUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Bitmap bitmap(View root, int id) {
        Object drawable = ((ImageView) root.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
