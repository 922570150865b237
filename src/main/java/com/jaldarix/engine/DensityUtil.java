/*
 * Converts between dp and screen pixels by the display's density factor; dip2px rounds to whole
 * pixels, while px2dip keeps the fraction.
 */
package com.jaldarix.engine;

import android.content.Context;

public class DensityUtil {

	public static int dip2px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static float px2dip(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
}
