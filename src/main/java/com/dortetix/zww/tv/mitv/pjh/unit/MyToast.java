/*
 * Throttles toasts by showing a message only if more than 2000 ms have passed since the previous
 * call. Every call, shown or not and even without a context, restarts that window.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.widget.Toast;

import com.dortetix.zww.tv.common.framework.BaseApplication;

public class MyToast {
    private static long curTime = 0;
    public  static void showToast(String msg){

        if (BaseApplication.Companion.getContext()!=null) {
            if (System.currentTimeMillis() - curTime > 2000)
                Toast.makeText(BaseApplication.Companion.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        curTime = System.currentTimeMillis();
    }
}
