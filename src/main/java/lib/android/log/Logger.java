/*
 * Tag and debug switch are static, so setTag and setDebug affect every later call on any thread,
 * including calls made through subclasses. log and debug go through d, and error goes through e.
 */
package lib.android.log;

import android.util.Log;

/** The app's logger: printf-style messages under one tag; debug output only when enabled. */
public class Logger {
	private static String tag = "AMPS";
	/**
	 * Starts true, so d writes until setDebug(false) is called.
	 */
	private static boolean debug = true;

	public static void setTag(String t) {
		tag = t;
	}

	public static void setDebug(boolean d) {
		debug = d;
	}

	private static String format(String fmt, Object... args) {
		// With no arguments the text goes out unformatted, so a lone % is printed as it is and a
		// null fmt becomes "null"; with arguments a mismatched format throws, e.g. format("%d",
		// "x").
		return args == null || args.length == 0 ? String.valueOf(fmt) : String.format(fmt, args);
	}

	public static void d(String fmt, Object... args) {
		if (debug) Log.d(tag, format(fmt, args));
	}

	public static void e(String fmt, Object... args) {
		Log.e(tag, format(fmt, args));
	}

	public static void log(String fmt, Object... args) {
		d(fmt, args);
	}

	public static void debug(String fmt, Object... args) {
		d(fmt, args);
	}

	public static void info(String fmt, Object... args) {
		Log.i(tag, format(fmt, args));
	}

	public static void error(String fmt, Object... args) {
		e(fmt, args);
	}
}
