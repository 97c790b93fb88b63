/*
 * Adds no members, so PrefUtils.putString and the other statics run PrefsUtil's code on its one
 * "amps" file.
 */
package lib.android.util;

public class PrefUtils extends lib.android.storage.PrefsUtil {
}
