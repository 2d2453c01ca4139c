package app.core.log;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    /**
     * Methods ending in 3 take an explicit default; those ending in 2 fall back to 0, false or an
     * empty string.
     */
    public static boolean getBoolean3(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static int getInt2(Context context, String key) {
        return getInt3(context, key, 0);
    }

    private static SharedPreferences getPrefs(Context context) {
        // All helpers share the one file "config"; mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences("config", 0);
    }

    public static long getLong2(Context context, String key) {
        return getLong3(context, key, 0L);
    }

    public static String getString2(Context context, String key) {
        return getString3(context, key, "");
    }

    public static boolean getBoolean2(Context context, String key) {
        return getBoolean3(context, key, false);
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        // apply() writes to disk in the background, so a read right after sees the new value in
        // memory but a crash may lose it.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt3(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void putInt2(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static float getFloat3(Context context, String key, float defaultValue) {
        return getPrefs(context).getFloat(key, defaultValue);
    }

    public static void putFloat2(Context context, String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
    }

    public static String getString3(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static float getFloat2(Context context, String key) {
        return getFloat3(context, key, 0);
    }

    public static long getLong3(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void remove2(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    public static void putString2(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void clear2(Context context) {
        // Clears every key in "config", including the one-time PayPal flags that AdEventTracker
        // keeps here.
        getPrefs(context).edit().clear().apply();
    }

    public static void putLong2(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }
}
