package com.dortetix.zww.tv.mitv.pjh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView whose text has an outline: the text layout is first drawn with a stroking paint in the
 * outline colour, then the normal fill pass of TextView draws the text over it.
 */
public class StrokeTextView extends TextView {
    /**
     * Outline colour, black unless init gives another.
     */
    private int mStrokeColor = Color.BLACK;
    /**
     * Width of the stroking pen in pixels. The pen is centred on the glyph edges, so about half of
     * it shows outside the letters.
     */
    private int mStrokeWidth = 2;
    /**
     * Text size of the outline pass in pixels. 0 means the outline uses the view's own text size.
     */
    private float mStrokeTextSize = 0;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param strokeColorRes colour resource id of the outline, e.g. R.color.black
     * @param strokeWidth    width of the stroking pen in pixels
     */
    public void init(int strokeColorRes, int strokeWidth) {
        mStrokeColor = getResources().getColor(strokeColorRes);
        mStrokeWidth = strokeWidth;
        invalidate();
    }

    /**
     * Text size of the outline in sp; callers pass the same value as the text size so that the
     * outline lies on the letters.
     */
    public void setStrokeSize(int size) {
        mStrokeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics());
        invalidate();
    }

    /**
     * Keeps the outlined text on one line. Both passes draw the same text layout, so this makes
     * the view single-line.
     */
    public void setStrokeSingleLine() {
        setSingleLine(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null && mStrokeWidth > 0) {
            TextPaint paint = getPaint();
            float textSize = paint.getTextSize();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(mStrokeWidth);
            paint.setColor(mStrokeColor);
            if (mStrokeTextSize > 0) {
                paint.setTextSize(mStrokeTextSize);
            }

            // Same origin as the fill pass of TextView: inside the paddings, shifted down by the
            // vertical gravity.
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + getTextOffsetY(layout));
            layout.draw(canvas);
            canvas.restore();

            // TextView sets the fill colour itself in onDraw; style, pen width and size are put
            // back here.
            paint.setTextSize(textSize);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }

    /**
     * Offset of the text block from the top of the content area for the vertical gravity. A block
     * taller than the area starts at its top.
     */
    private int getTextOffsetY(Layout layout) {
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int boxHeight = getMeasuredHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int textHeight = layout.getHeight();
        if (gravity == Gravity.TOP || textHeight >= boxHeight) {
            return 0;
        }
        if (gravity == Gravity.BOTTOM) {
            return boxHeight - textHeight;
        }
        return (boxHeight - textHeight) / 2;
    }
}
