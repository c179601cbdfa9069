/*
 * Typed reads and writes of one private preferences file, the one named by Config.SHARED_PREF. The
 * runtime type of the default, or of the value, picks the matching SharedPreferences call, and any
 * other type is treated as a String.
 */
package ua.com.miritor.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the default preferences file, which the settings screen writes too.
 */
public class SharedPreferencesHelper {

    // The value comes back typed like the default: String, Boolean, Integer, Long or Float.
    public static Object get(Context context, String key, Object defaultValue) {
        // A key stored as one type and read with a default of another throws ClassCastException,
        // so each key must keep one type. A null default falls through to getString. For example,
        // get(context, "is_logged", false) returns a Boolean.
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // A value that is not a Boolean, Integer, Long or Float is cast to String; a null value
        // removes the key.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates memory at once and writes to disk in the background, so a get right after
        // sees the new value.
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
    }
}
