/*
 * Adds no members; each static call here is PrefsUtil's, on the same "amps" file.
 */
package lib.android.util;

public class PreferenceUtils extends lib.android.storage.PrefsUtil {
}
