/*
 * Shows a short "network error" toast on each broadcast for which Utility.checkWiFi returns false
 * for the given context.
 */
package com.dortetix.zww.tv.pjh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.pjh.unit.Utility;

/**
 * 监听网络断开
 */
public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utility.checkWiFi(context)) {
            Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
        }
    }
}
