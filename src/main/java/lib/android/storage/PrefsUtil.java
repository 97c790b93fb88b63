package lib.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvoto.telvoto.merchant.AmpsApplication;

import lib.common.crypto.CryptoUtils;

/** The app's one preferences store (PreferenceUtils, PrefUtils and PreferenceHelper are the same store). */
public class PrefsUtil {

	private static SharedPreferences prefs() {
		return AmpsApplication.getAppContext().getSharedPreferences("amps", Context.MODE_PRIVATE);
	}

	public static String getString(String name, String def) {
		return prefs().getString(name, def);
	}

	public static void putString(String name, String value) {
		prefs().edit().putString(name, value).apply();
	}

	public static boolean getBoolean(String name, boolean def) {
		return prefs().getBoolean(name, def);
	}

	public static void putBoolean(String name, boolean value) {
		prefs().edit().putBoolean(name, value).apply();
	}

	public static void remove(String name) {
		prefs().edit().remove(name).apply();
	}

	/** Stores value encrypted with key. */
	public static void putEncrypted(String key, String name, String value) {
		putString(name, CryptoUtils.encrypt(value, key));
	}

	/** Reads a value stored by putEncrypted with the same key; def when absent. */
	public static String getStringFrom(String key, String name, String def) {
		String value = CryptoUtils.decrypt(getString(name, null), key);
		return value == null ? def : value;
	}
}
