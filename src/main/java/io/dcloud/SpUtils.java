package io.dcloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's token for the widgets in SharedPreferences.
 */
public class SpUtils {
    private static final String SP_NAME = "sp_utils";
    private static final String KEY_TOKEN = "token";

    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void setToken(String token) {
        sp.edit().putString(KEY_TOKEN, token).apply();
    }

    // NetWork's FormBody.Builder.add throws on null, so no stored token reads as "".
    public static String getToken() {
        return sp.getString(KEY_TOKEN, "");
    }
}
