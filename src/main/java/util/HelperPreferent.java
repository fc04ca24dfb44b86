/*
 * Wraps one SharedPreferences file with typed getters and chainable putters, shared through a
 * lazily created instance. The first getInstance call picks the file: the app's default
 * preferences or a named private file. Later calls return that same instance whatever arguments
 * they pass. Each put commits at once and returns the helper so several writes can be chained.
 */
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

    public static HelperPreferent getInstance(Context context) {
        if (instance == null) {
            instance = new HelperPreferent(context);
        }
        return instance;
    }

    /**
     * The prefsName is used only if no instance exists yet, even one made by the other overload.
     */
    public static HelperPreferent getInstance(Context context, String prefsName) {
        if (instance == null) {
            instance = new HelperPreferent(context, prefsName);
        }
        return instance;
    }

    public HelperPreferent(Context cx) {
        shared = PreferenceManager.getDefaultSharedPreferences(cx);
    }

    /**
     * MODE_PRIVATE limits the named file to this app. The constructor is public, so a caller can
     * build a separate helper outside the shared instance.
     */
    public HelperPreferent(Context cx, String name) {
        shared = cx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * commit() writes synchronously. Each put returns this, so chained calls stay on the same file.
     */
    public synchronized HelperPreferent putString(String key, String value) {
        shared.edit().putString(key, value).commit();
        return this;
    }

    public String getString(String key, String defaultValue) {
        return shared.getString(key, defaultValue);
    }

    public synchronized HelperPreferent putLong(String key, long value) {
        shared.edit().putLong(key, value).commit();
        return this;
    }

    public long getLong(String key, long defaultValue) {
        return shared.getLong(key, defaultValue);
    }

    public synchronized HelperPreferent putInt(String key, int value) {
        shared.edit().putInt(key, value).commit();
        return this;
    }

    public int getInt(String key, int defaultValue) {
        return shared.getInt(key, defaultValue);
    }

    public synchronized HelperPreferent putFloat(String key, float value) {
        shared.edit().putFloat(key, value).commit();
        return this;
    }

    /**
     * Reads a float despite its name; the float default parameter is what separates it from the
     * int getInt.
     */
    public float getInt(String key, float defaultValue) {
        return shared.getFloat(key, defaultValue);
    }

    public synchronized HelperPreferent putBoolean(String key, boolean value) {
        shared.edit().putBoolean(key, value).commit();
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return shared.getBoolean(key, defaultValue);
    }
}
