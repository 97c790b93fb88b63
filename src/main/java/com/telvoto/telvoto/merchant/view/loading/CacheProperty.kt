/*
 * Property delegate that holds a UserToken under one cache key, turning stored JSON into a token
 * on first read and keeping it in memory for later reads.
 */
package com.telvoto.telvoto.merchant.view.loading

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.pojo.UserToken
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import rx.android.cache.Cache

// Reads from the in-memory config cache first, then falls back to the shared store.
class CacheProperty(private val cache: Cache, private val key: String) : ReadWriteProperty<Any, UserToken?> {

    override fun getValue(thisRef: Any, property: KProperty<*>): UserToken? {
        fun from(): UserToken? {
            // containsKey is checked rather than the lookup result, so a key mapped to null in
            // configCache returns null without reading share.
            if (cache.configCache.containsKey(key)) return cache.configCache[key] as UserToken?
            val s = cache.share.get(key)
            if (s != null) {
                val type = object : TypeToken<UserToken>() {}.type
                val token = cache.gson.fromJson<Any>(s, type) as UserToken
                // Memoizing here lets later reads skip JSON parsing.
                cache.configCache.put(key, token)
                return token
            } else {
                return null
            }
        }

        return from()
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: UserToken?) {
        cache.set(key,value)
    }
}
