/*
 * Two process-wide static flags that start false and hold the last value assigned.
 */
package lib.android.debug;

public class DebugConfig {
	public static boolean debug;
	public static boolean verbose;
}
