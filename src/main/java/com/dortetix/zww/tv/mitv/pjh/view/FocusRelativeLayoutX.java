/*
 * A RelativeLayout that, after every draw, widens itself to 1.05 times its width while it or a
 * descendant holds focus and returns to normal scale otherwise. The height is never scaled.
 */
package com.dortetix.zww.tv.mitv.pjh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FocusRelativeLayoutX extends RelativeLayout {

	public FocusRelativeLayoutX(Context context) {
		this(context, null);
	}
	public FocusRelativeLayoutX(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}
	public FocusRelativeLayoutX(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Posting runs the focus check after the current draw completes. Each draw posts a new
		// runnable, so the scale follows focus changes that cause a redraw.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (hasFocus()) {
					animate().scaleX(1.05f).scaleY(1).start();
				} else {
					animate().scaleX(1).scaleY(1).start();
				}
			}
		});
	}

}
