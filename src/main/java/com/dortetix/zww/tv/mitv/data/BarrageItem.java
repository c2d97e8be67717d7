/*
 * Plain mutable record for one barrage entry: its StrokeTextView, text, size, color, vertical
 * position, speed and measured width.
 */
package com.dortetix.zww.tv.mitv.data;

import com.dortetix.zww.tv.mitv.pjh.view.StrokeTextView;

public class BarrageItem {
    public StrokeTextView textView;
    public float moveSpeed;
    public int verticalPos;
    public String text;
    public int textSize;
    public int textColor;
    public int textMeasuredWidth;
}
