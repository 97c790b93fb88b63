/*
 * Converts dp to pixels by screen density, rounded. For example, 10 dp at density 2.75 gives 27.5,
 * which rounds to 28.
 */
package com.telvoto.telvoto.merchant.util.common;

import android.content.Context;

public class DisplayUtils {
	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int dip2px(Context context, float dp) {
		return dpToPx(context, dp);
	}
}
