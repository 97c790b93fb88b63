/*
 * Formats epoch millis as "yyyy-MM-dd HH:mm" in the device's default time zone, e.g. 0 in UTC
 * gives "1970-01-01 00:00".
 */
package lib.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
	public static String format(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}
}
