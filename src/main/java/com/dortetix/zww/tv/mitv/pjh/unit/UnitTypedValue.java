/*
 * Converts a size into pixels with the current display metrics. getDIP halves the size before
 * treating it as dp and truncates the result to an int, while getPX and getSP return floats.
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.content.Context;
import android.util.TypedValue;

public class UnitTypedValue {
	/**
	 * At density 2.0, a size of 40 becomes 20 dp, which is 40 px.
	 */
	public static int getDIP(Context context, float size) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				size / 2, context.getResources().getDisplayMetrics());
	}

	public static float getPX(Context context, float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size,
				context.getResources().getDisplayMetrics());
	}

	public static float getSP(Context context, float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				context.getResources().getDisplayMetrics());
	}
}
