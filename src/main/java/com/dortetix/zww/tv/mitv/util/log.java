package com.dortetix.zww.tv.mitv.util;

import android.util.Log;

/**
 * The app's logger over android.util.Log. The one-argument forms log under the app's tag.
 */
public class log {
    private static final String TAG = "zww";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
