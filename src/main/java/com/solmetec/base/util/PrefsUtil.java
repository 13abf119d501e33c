/*
 * Process-wide wrapper around one private SharedPreferences file, giving typed reads with defaults
 * and single-key writes.
 */
package com.solmetec.base.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    private static final String FILE_NAME = "sdk_settings";

    private SharedPreferences preferences;

    private static PrefsUtil instance;

    private PrefsUtil(Application application) {
        preferences = application.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The Application from the first call opens the file; the argument to later calls is ignored,
     * because the instance already exists.
     */
    public static PrefsUtil get(Application application) {
        if (instance == null) {
            instance = new PrefsUtil(application);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns -1 for an absent key, so a missing key can't be told apart from a stored -1.
     */
    public int getInt(String key) {
        return getInt(key, -1);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * A missing key gives 0.
     */
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * A missing key gives null.
     */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Each write opens its own editor and uses apply(). The value is visible to reads at once and
     * written to disk in the background, and several puts become separate commits.
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Uses apply() like the puts, so the removal takes effect in memory at once.
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }
}
