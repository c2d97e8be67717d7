// Stand-in for the China Telecom egame (爱游戏) TV pay SDK (EgameTvPay): init is only recorded.
package cn.egame.terminal.sdk.pay.tv.entrance;

import android.app.Activity;
import android.util.Log;

public class EgameTvPay {

    private static final String TAG = "EgameTvPay";

    private static boolean initialised;

    public static void init(Activity activity) {
        initialised = true;
        Log.i(TAG, "init " + activity.getClass().getName());
    }
}
