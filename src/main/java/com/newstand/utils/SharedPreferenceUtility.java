/*
 * Wraps one private preferences file for reading and writing booleans and strings.
 */
package com.newstand.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtility {
    /**
     * Other code opening a preferences file by this same name shares these values.
     */
    private static final String PREFS_NAME = "newstand_prefs";
    private final SharedPreferences preferences;

    private SharedPreferenceUtility(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The platform caches each preferences file per process, so every instance reads and writes the
     * same values.
     */
    public static SharedPreferenceUtility getInstance(Context context) {
        return new SharedPreferenceUtility(context);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // following getBoolean already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
