/*
 * Static wrappers over the app's SharedPreferences that read and write one typed value per key,
 * with overloads that supply a default for a missing key. Every call reopens the same preferences
 * file by name through getPrefs, so this class holds no state of its own. AdEventTracker keeps its
 * once-only PayPal flags here.
 */
package app.core.log;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    /**
     * Getters given a default return it for a missing key; the others fall back to 0, false or an
     * empty string.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // SharedPreferences throws ClassCastException if the key holds a value of another type, so
        // each key must be read with the type it was written with.
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    private static SharedPreferences getPrefs(Context context) {
        // All helpers share the one file "config".
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background. A read
        // right after sees the new value, but a failed disk write is not reported.
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return getPrefs(context).getFloat(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static float getFloat(Context context, String key) {
        // The int literal 0 widens to 0.0f.
        return getFloat(context, key, 0);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        // Removing a PayPal event key lets AdEventTracker send that event once more.
        getPrefs(context).edit().remove(key).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Wipes every key in the file, including AdEventTracker's once-only flags, so those PayPal
     * events would be sent again.
     */
    public static void clear(Context context) {
        getPrefs(context).edit().clear().apply();
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }
}
