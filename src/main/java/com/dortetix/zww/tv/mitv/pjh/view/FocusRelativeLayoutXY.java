/*
 * A RelativeLayout that, after every draw, scales itself to 1.02 wide and 1.05 tall while it or a
 * descendant holds focus, and back to 1 otherwise.
 */
package com.dortetix.zww.tv.mitv.pjh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FocusRelativeLayoutXY extends RelativeLayout {

	public FocusRelativeLayoutXY(Context context) {
		this(context, null);
	}

	public FocusRelativeLayoutXY(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FocusRelativeLayoutXY(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The check is posted rather than run inline so that animate() starts outside the draw
		// pass; every redraw queues another check.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (hasFocus()) {
					animate().scaleX(1.02f).scaleY(1.05f).start();
				} else {
					animate().scaleX(1).scaleY(1).start();
				}
			}
		});
	}
}
