/*
 * Makes the bitmaps the widgets display. createQrBitmap turns text into a black-and-white QR
 * bitmap sized in dp, getUrlBitmap fetches and decodes an image over HTTP on the calling thread,
 * and getRoundedBitmap paints a bitmap through a shader into a rounded copy. Exceptions in the
 * first two are logged under TAG and, like a non-200 reply, come back as null, so callers must
 * handle a missing image.
 */
package io.dcloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps for the widgets: QR codes, downloaded images and rounded corners.
 */
public class QrUtils {
    private static final String TAG = "QrUtils";

    /**
     * Draws the QR code of content, sizeDp square (dp of the context's display); null on failure.
     */
    public static Bitmap createQrBitmap(Context context, String content, int sizeDp) {
        // Converts dp to pixels and floors the result at 1: 120 dp at density 2.0 gives 240 px,
        // while 0 dp still asks for a 1 px square instead of an invalid size.
        int size = Math.max(1, (int) (sizeDp * context.getResources().getDisplayMetrics().density));
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Dark modules become opaque black and light ones opaque white, stored in the
                    // y * width + x order that setPixels reads with a stride of width.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "createQrBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Downloads and decodes an image on the caller's thread; null on any failure.
     */
    public static Bitmap getUrlBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which the caller sees the
                // same as a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.e(TAG, "getUrlBitmap: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A copy of the bitmap with its corners rounded by radius pixels.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP tiling never repeats the image, and because the rect matches the source size the
        // shader paints it once with only the corners cut away; the source bitmap is not changed.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }
}
