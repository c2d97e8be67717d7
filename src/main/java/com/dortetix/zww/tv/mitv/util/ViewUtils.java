package com.dortetix.zww.tv.mitv.util;

import android.content.Context;

import com.dortetix.zww.tv.common.framework.BaseApplication;

public class ViewUtils {
    /**
     * The application context, set when the application is created.
     */
    public static Context getContext() {
        return BaseApplication.Companion.getContext();
    }
}
