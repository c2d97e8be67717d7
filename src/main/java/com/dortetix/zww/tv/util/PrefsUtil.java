/*
 * Reads and writes single entries of the app's default SharedPreferences.
 */
package com.dortetix.zww.tv.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * SharedPreferences 读写
 */
public class PrefsUtil {

    public static Object get(Context context, String key, Object defValue) {
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        return value != null ? value : defValue;
    }

    /**
     * Each value is stored as its String.valueOf text, so get returns a String: put 5, and get
     * gives "5", not the default.
     */
    public static void put(Context context, String key, Object value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, String.valueOf(value)).apply();
    }
}
