package com.dortetix.zww.tv.mitv.pjh.unit;

import android.widget.Toast;

import com.dortetix.zww.tv.mitv.common.framework.MyApplication;

public class MyToast {
    private static long curTime = 0;
    public  static void showToast(String msg){

        if (MyApplication.mContext!=null) {
            if (System.currentTimeMillis() - curTime > 2000)
                Toast.makeText(MyApplication.mContext, msg, Toast.LENGTH_SHORT).show();
        }
        curTime = System.currentTimeMillis();
    }
}
