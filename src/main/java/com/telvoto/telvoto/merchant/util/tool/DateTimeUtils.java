/*
 * Formats the current time in milliseconds with TimeFormatter.
 */
package com.telvoto.telvoto.merchant.util.tool;

import lib.android.util.TimeFormatter;

public class DateTimeUtils {
	public static String getCurrentTime() {
		return TimeFormatter.format(System.currentTimeMillis());
	}
}
