/*
 * Read-only delegate that fetches its value by key through the supplied getter on the first read,
 * caches it, and throws when a required key yields null.
 */
package rx.android.router

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ExtrasProperty<out T>(private val key: String,
                            private val getter: (String) -> T,
                            private val required: Boolean = false) : ReadOnlyProperty<Any, T> {
    /**
     * A separate flag lets a null result count as loaded, so the getter runs only once.
     */
    private var isInit: Boolean = false
    private var value: T? = null
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (!isInit) {
            value = getter(key)
            isInit = true
            if (required && value == null) {
                throw IllegalArgumentException("this key $key is required")
            }
        }
        return value as T
    }
}
