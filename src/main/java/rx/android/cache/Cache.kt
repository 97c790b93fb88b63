/*
 * Stores values under string keys in an in-memory map backed by Shared, and keeps them in Shared
 * as Gson JSON strings. A read checks the map first. On a miss it parses the stored JSON into the
 * reified type and caches the result. A write updates the map, publishes the key/value pair on a
 * PublishSubject, and then stores the JSON, or null for a null value. Observers can follow one
 * key's later writes, or use the sticky variant to get the current value first; the property
 * delegates wrap get and set for Kotlin properties.
 */
package rx.android.cache

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import rx.android.common.Optional

//常用的cache使用委托代理，简单规范的存取，并可提供Observable观察数据
class Cache(context: Context, name: String) {
    val share = Shared(context, name)
    /**
     * Holds decoded objects; a key written with null stays present, so get returns null without
     * reading Shared.
     */
    val configCache = HashMap<String, Any?>()
    val gson = Gson()

    inline fun <reified T> get(key: String): T? {
        return if (configCache.containsKey(key)) {
            configCache[key] as T?
        } else {
            share[key]?.let {
                // The anonymous TypeToken subclass keeps T's generic arguments, such as
                // List<String>, so Gson can rebuild the full type.
                val type = object : TypeToken<T>() {}.type
                gson.fromJson<T>(it, type).apply {
                    configCache[key] = this
                }
            }
        }
    }

    operator fun <T : Any?> set(key: String, value: T) {
        configCache[key] = value
        // Subscribers are notified before the value reaches Shared.
        observable.onNext(key to value)
        if (value != null) {
            share[key] = gson.toJson(value)
        } else {
            share[key] = null
        }
    }

    private val observable = PublishSubject.create<Pair<String, Any?>>()


    fun <T> observable(key: String): Observable<Optional<T>> {
        return observable.filter { it.first == key }
            .map {
                Optional(it.second as T)
            }
    }

    inline fun <reified T> stickyObservable(key: String): Observable<Optional<T>> {
        val t: T? = if (configCache.containsKey(key)) {
            configCache[key] as T?
        } else {
            share[key]?.let {
                val type = object : TypeToken<T>() {}.type
                gson.fromJson<T>(it, type).apply {
                    configCache[key] = this
                }
            }
        }
        // Emits the value read above once, then each write to this key made after subscription.
        return Observable.concat(Observable.just(Optional(t)), observable(key))
    }

    inline fun <reified T> property(key: String) = object : ReadWriteProperty<Any, T?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T? {
            return get(key)
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
            set(key, value)
        }
    }

    inline fun <reified T : Any> property(key: String, default: T) =
        object : ReadWriteProperty<Any, T> {
            override fun getValue(thisRef: Any, property: KProperty<*>): T {
                // A missing key or stored null yields default, which is not written back.
                return get(key) ?: default
            }

            override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
                set(key, value)
            }
        }

}
