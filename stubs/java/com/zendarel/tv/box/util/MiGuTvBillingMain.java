// Stand-in for the MiGu (咪咕) TV billing SDK (MiGuTvBillingMain): initialisation is only recorded;
// a billing request is never paid and answers BillingResult.FAILED through the given callback.
package com.zendarel.tv.box.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zendarel.tv.box.api.BillingResult;
import com.zendarel.tv.box.api.MiGuTvInterface;

public class MiGuTvBillingMain {

    private static final String TAG = "MiGuTvBillingMain";

    private static boolean initialised;

    public static void initializeApp(Activity main) {
        initialised = true;
        Log.i(TAG, "initializeApp " + main.getClass().getName());
    }

    public static void initializeApp(Activity main, String loginNo) {
        initialised = true;
        Log.i(TAG, "initializeApp " + main.getClass().getName() + " loginNo " + loginNo);
    }

    public static void doBilling(Context context, String index, String cpparam,
                                 MiGuTvInterface.IPayCallback payCallback) {
        String data = initialised ? "payment not completed" : "billing not initialised";
        Log.i(TAG, "doBilling index " + index + " cpparam " + cpparam + ": " + data);
        if (payCallback != null) {
            payCallback.onResult(BillingResult.FAILED, data);
        }
    }

    /** Without an exit view the user has nothing to cancel, so a callback hears the exit confirmed. */
    public static void exitGame(Context context, boolean showExitView,
                                MiGuTvInterface.GameExitCallback callback) {
        initialised = false;
        Log.i(TAG, "exitGame showExitView " + showExitView);
        if (callback != null) {
            callback.onConfirmExit();
        }
    }
}
