/*
 * Converts dp to pixels using the screen density, rounding to the nearest pixel.
 */
package com.zaltatro.common.utils;

import android.content.Context;

public class DisplayUtil {

	/** dp 转像素，四舍五入。 */
	public static int dip2px(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the truncating cast rounds the result: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5 px.
		return (int) (dip * density + 0.5f);
	}
}
