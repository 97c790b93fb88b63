/*
 * Adds no members; its static calls read and write the same "amps" preferences as PrefsUtil.
 */
package lib.android.util;

public class PreferenceHelper extends lib.android.storage.PrefsUtil {
}
