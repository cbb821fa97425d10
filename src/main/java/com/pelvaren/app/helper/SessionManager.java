/*
 * Reads and writes int values by key in one private SharedPreferences file, so the values persist
 * across restarts.
 */
package com.pelvaren.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Int values kept in the app's SharedPreferences, so they survive a restart.
 */
public class SessionManager {

    private static final String PREF_NAME = "PelvarenPref";

    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // 0 when never set
    public int getIntValue(String key) {
        return pref.getInt(key, 0);
    }

    public void setValue(String key, int value) {
        // apply() writes to disk in the background, but getIntValue sees the new value at once.
        pref.edit().putInt(key, value).apply();
    }
}
