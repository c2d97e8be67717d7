/*
 * Redraws an image as a same-size ARGB bitmap whose corners are rounded with a fixed pixel radius.
 * The source is then recycled, so Picasso keeps only the result.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a bitmap with the given radius in pixels.
 */
public class RoundTransform implements Transformation {
    private final float mRadius;

    public RoundTransform(float radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The shader maps source pixels 1:1 onto the rectangle, so only the corner areas outside
        // the arcs stay transparent.
        canvas.drawRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The radius is part of the key, so Picasso caches the results for different radii
        // separately; radius 8 gives "round(8.0)".
        return "round(" + mRadius + ")";
    }
}
