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

import io.dcloud.api.WidgetApiServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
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

    /** Stores the token, then places the widget; the launcher's onUpdate starts its first load. */
    static View place(Context context, String token, Class<? extends AppWidgetProvider> provider, int layout) {
        SpUtils.init(app());
        SpUtils.setToken(token);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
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
