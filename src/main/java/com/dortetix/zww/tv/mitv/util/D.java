package com.dortetix.zww.tv.mitv.util;

/**
 * Converts dp to pixels with the density of the application's display.
 */
public class D {
    public static int getDp(float dp) {
        float density = ViewUtils.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
