/*
 * Stores and reads typed values in one private SharedPreferences file named "Settings", keyed by
 * the Setting constant's name. Both public put methods build one editor, write through the private
 * type dispatcher and commit once, so the map version saves all its values together. Each get
 * overload reads a single key with a fallback.
 */
package ru.almedor.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class SettingsUtil {

    public enum Setting {
        ScanType
    }

    /**
     * commit writes synchronously before returning.
     */
    public static void put(Context context, Setting setting, Object value) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        SettingsUtil.put(editor, setting, value);
        editor.commit();
    }

    /**
     * Picks the editor method by runtime type; any other type, such as Double, or a null value
     * throws IllegalArgumentException.
     */
    private static void put(SharedPreferences.Editor editor, Setting setting, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(setting.toString(), (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(setting.toString(), (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(setting.toString(), (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(setting.toString(), (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(setting.toString(), (Float) value);
        } else
            throw new IllegalArgumentException();
    }

    /**
     * If any value has an unsupported type the exception escapes before commit, so none of the
     * map's entries are saved.
     */
    public static void put(Context context, Map<Setting, Object> settings) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        for (Setting setting : settings.keySet()) {
            SettingsUtil.put(editor, setting, settings.get(setting));
        }
        editor.commit();
    }

    /**
     * The default's type selects the overload, and the stored value must have that type: after
     * put(ScanType, "Single"), get with a String default returns "Single", while get with an int
     * default throws ClassCastException from SharedPreferences.
     */
    public static boolean get(Context context, Setting setting, boolean def) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return mSettings.getBoolean(setting.toString(), def);
    }

    public static String get(Context context, Setting setting, String def) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return mSettings.getString(setting.toString(), def);
    }

    public static int get(Context context, Setting setting, int def) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return mSettings.getInt(setting.toString(), def);
    }

    public static long get(Context context, Setting setting, long def) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return mSettings.getLong(setting.toString(), def);
    }

    public static float get(Context context, Setting setting, float def) {
        SharedPreferences mSettings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return mSettings.getFloat(setting.toString(), def);
    }
}
