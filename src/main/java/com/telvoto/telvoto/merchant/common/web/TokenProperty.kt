/*
 * Stores the user token as a delegated property over a Cache. Reads try the in-memory configCache
 * first and otherwise parse JSON from shared storage with Gson, and writes go through the cache's
 * set operator.
 */
package com.telvoto.telvoto.merchant.common.web

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.pojo.UserToken

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import rx.android.cache.Cache

// Reads the token from the in-memory cache first, then from shared storage, caching what it parses.
internal class TokenProperty(private val cache: Cache,private val key: String) : ReadWriteProperty<Any?, UserToken?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): UserToken? {
        return when {
            // A key that is present but mapped to null returns null without reading shared
            // storage.
            cache.configCache.containsKey(key) -> cache.configCache[key] as UserToken?
            else -> {
                cache.share.get(key)?.let {
                    // The TypeToken supplies the reflected type that Gson needs to build a
                    // UserToken.
                    val type = object : TypeToken<UserToken>() {}.type
                    (cache.gson.fromJson<UserToken>(it, type) as UserToken).apply {
                        // The parsed token is memoized so that later reads skip the JSON parse.
                        // Missing shared data yields null.
                        cache.configCache[key] = this
                    }
                }
            }
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: UserToken?) {
        cache[key] = value
    }
}
