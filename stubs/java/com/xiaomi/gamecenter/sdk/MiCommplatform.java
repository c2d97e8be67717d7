// Stand-in for the Xiaomi game-center SDK (MiCommplatform): Init is only logged; miLogin signs in
// with a uid of this device (its ANDROID_ID) and reports it through the listener. Billing answers
// unpaid: miUniPay always reports a cancelled payment through its listener.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.math.BigInteger;

public class MiCommplatform {

    private static final String TAG = "MiCommplatform";

    /** Result code of a successful login (LoginActivity treats 0 as success). */
    public static final int LOGIN_SUCCESS = 0;
    /** Result code of a failed login (LoginActivity shows "登陆失败" for -102). */
    public static final int LOGIN_FAILED = -102;

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private MiCommplatform() {
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        Log.i(TAG, "Init " + context.getClass().getName());
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    /**
     * The uid is this device's ANDROID_ID (64-bit hex) read as a positive long. A device without
     * a readable ANDROID_ID has no uid, and the login fails.
     */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        long uid = deviceUid(activity);
        if (uid < 0) {
            Log.i(TAG, "miLogin failed: no device id");
            listener.finishLoginProcess(LOGIN_FAILED, null);
            return;
        }
        Log.i(TAG, "miLogin uid " + uid);
        listener.finishLoginProcess(LOGIN_SUCCESS, new MiAccountInfo(uid));
    }

    /**
     * Pays orderId (price in fen). Billing answers unpaid: the listener always gets the cancel
     * code -18004 (the SDK's MI_XIAOMI_PAYMENT_ERROR_PAY_CANCEL), never 0 (paid).
     */
    public void miUniPay(Activity activity, String orderId, int price, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + orderId + " " + price + ": unpaid");
        listener.finishPayProcess(-18004);
    }

    /** The device's ANDROID_ID as a positive long, or -1 when it is missing or not hex. */
    private static long deviceUid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return -1;
        }
        try {
            return new BigInteger(androidId, 16).longValue() & Long.MAX_VALUE;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
