package lib.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils extends TimeFormatter {
	/** "HH:mm" when millis falls on the same day as now, else the full date; now 0 = always "HH:mm". */
	public static String formatTime(long millis, long now) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		if (now != 0 && !day.format(new Date(millis)).equals(day.format(new Date(now)))) return format(millis);
		return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(millis));
	}
}
