package com.valrelio.wawaji.utils;

import android.util.Log;

/**
 * Logger of the video SDK over android.util.Log.
 */
public class LogUtil {
    private static final String TAG = "wawaji";

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
