// Stand-in for the iapppay (爱贝) payment SDK (IAppPay): init is only recorded.
package com.iapppay.sdk.main;

import android.app.Activity;
import android.util.Log;

public class IAppPay {

    private static final String TAG = "IAppPay";

    private static boolean initialised;

    public static void init(Activity activity, int screenType, String appId, String channel) {
        initialised = true;
        Log.i(TAG, "init " + activity.getClass().getName() + " screenType " + screenType
                + " appId " + appId + " channel " + channel);
    }
}
