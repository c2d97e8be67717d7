package com.dortetix.zww.tv.mitv.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Rounded rectangle built in code. Radius and stroke width are in dp; the colours are colour
 * resource ids.
 */
public class BackgroundShape extends GradientDrawable {

    public BackgroundShape(Context context, int radius, int fillColorRes, int strokeWidth, int strokeColorRes) {
        setShape(GradientDrawable.RECTANGLE);
        setCornerRadius(D.getDp(radius));
        setColor(context.getResources().getColor(fillColorRes));
        setStroke(D.getDp(strokeWidth), context.getResources().getColor(strokeColorRes));
    }
}
