package com.dortetix.zww.tv.mitv.pjh.unit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tints the status bar of a window with a colour resource (from Android 5.0, where windows draw
 * their own status bar background).
 */
public class StatusBarUtils {

    public static void setWindowStatusBarColor(Activity activity, int colorRes) {
        setColor(activity.getWindow(), activity.getResources().getColor(colorRes));
    }

    public static void setWindowStatusBarColor(Context context, Dialog dialog, int colorRes) {
        setColor(dialog.getWindow(), context.getResources().getColor(colorRes));
    }

    private static void setColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
