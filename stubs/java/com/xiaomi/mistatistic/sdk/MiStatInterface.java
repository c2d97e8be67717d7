// Stand-in for the Xiaomi statistics SDK (MiStatInterface): logs what it is given, nothing more.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {

    private static final String TAG = "MiStatInterface";

    public static void recordPageStart(Context context, String pageName) {
        Log.i(TAG, "recordPageStart " + context.getClass().getName() + " " + pageName);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "recordPageEnd");
    }
}
