package rx.android.cache

import android.content.Context

/**
 * A string store over the named SharedPreferences file; setting null removes the key.
 */
class Shared(context: Context, name: String) {
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    operator fun get(key: String): String? = preferences.getString(key, null)

    operator fun set(key: String, value: String?) {
        if (value == null) preferences.edit().remove(key).apply() else preferences.edit().putString(key, value).apply()
    }
}
