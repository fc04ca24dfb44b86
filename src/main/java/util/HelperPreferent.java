package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 *
 * Util class using SharedPreferences
 *
 */
public class HelperPreferent {
    private SharedPreferences shared;

    private static HelperPreferent instance = null;

    /**
     * The first call fixes which file backs the shared instance. Later calls to either overload
     * return it whatever context or name is passed.
     */
    public static HelperPreferent getInstance(Context context) {
        if (instance == null) {
            instance = new HelperPreferent(context);
        }
        return instance;
    }

    public static HelperPreferent getInstance(Context context, String prefsName) {
        if (instance == null) {
            instance = new HelperPreferent(context, prefsName);
        }
        return instance;
    }

    public HelperPreferent(Context cx) {
        shared = PreferenceManager.getDefaultSharedPreferences(cx);
    }

    public HelperPreferent(Context cx, String name) {
        shared = cx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously. Each put returns this, so chained calls stay on the same file.
     */
    public synchronized HelperPreferent putString(String value, String values) {
        shared.edit().putString(value, values).commit();
        return this;
    }

    public String getString(String value, String default_values) {
        return shared.getString(value, default_values);
    }

    public synchronized HelperPreferent putLong(String value, long values) {
        shared.edit().putLong(value, values).commit();
        return this;
    }

    public long getLong(String value, long default_values) {
        return shared.getLong(value, default_values);
    }

    public synchronized HelperPreferent putInt(String value, int values) {
        shared.edit().putInt(value, values).commit();
        return this;
    }

    public int getInt(String value, int default_values) {
        return shared.getInt(value, default_values);
    }

    public synchronized HelperPreferent putFloat(String value, float values) {
        shared.edit().putFloat(value, values).commit();
        return this;
    }

    /**
     * This overload takes a float default and reads a stored float. The type of the default picks
     * the getter.
     */
    public float getInt(String value, float default_values) {
        return shared.getFloat(value, default_values);
    }

    public synchronized HelperPreferent putBoolean(String value, boolean values) {
        shared.edit().putBoolean(value, values).commit();
        return this;
    }

    public boolean getBoolean(String value, boolean default_values) {
        return shared.getBoolean(value, default_values);
    }
}
