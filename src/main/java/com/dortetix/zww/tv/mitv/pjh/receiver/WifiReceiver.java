/*
 * Shows a short "network connection error" toast for each received broadcast for which
 * Utility.checkWiFi reports false, and otherwise does nothing.
 */
package com.dortetix.zww.tv.mitv.pjh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dortetix.zww.tv.mitv.pjh.unit.Utility;

public class WifiReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        if(!Utility.checkWiFi(context))
            Toast.makeText(context,"网络连接异常",Toast.LENGTH_SHORT).show();
    }
}
