package com.dortetix.zww.tv.mitv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress ring: a faint full ring with the progress drawn over it as an arc that starts
 * at twelve o'clock and grows clockwise (the play countdown in the live room).
 */
public class RoundProgressBar extends View {
    private static final int COLOR_RING = 0x80FFFFFF;
    private static final int COLOR_PROGRESS = 0xFFFFC107;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private int mProgress = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Progress is kept within 0..max, so a lower max also lowers a progress above it.
     */
    public void setMax(int max) {
        mMax = Math.max(max, 0);
        if (mProgress > mMax) {
            mProgress = mMax;
        }
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        int size = Math.min(width, height);
        if (size <= 0) {
            return;
        }

        // The ring is a tenth of the diameter wide and is drawn centred in the content area.
        float ringWidth = Math.max(1f, size / 10f);
        float half = ringWidth / 2f;
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        float radius = size / 2f - half;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStrokeWidth(ringWidth);

        mPaint.setColor(COLOR_RING);
        canvas.drawOval(mOval, mPaint);

        if (mMax > 0 && mProgress > 0) {
            mPaint.setColor(COLOR_PROGRESS);
            canvas.drawArc(mOval, -90f, 360f * mProgress / mMax, false, mPaint);
        }
    }
}
