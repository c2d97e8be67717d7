package com.dortetix.zww.tv.mitv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * ImageView whose drawing is clipped to a rectangle with rounded corners (user avatars).
 */
public class FilletImageView extends ImageView {

    /**
     * Corner radius in pixels. A radius above half the shorter side is taken as half of it, so a
     * square view then shows a circle. Views inflated from XML keep the 10 dp default.
     */
    public int mRoundRadius;

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public FilletImageView(Context context) {
        this(context, null);
    }

    public FilletImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRoundRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float radius = Math.min(mRoundRadius, Math.min(width, height) / 2f);

        mRect.set(0, 0, width, height);
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
