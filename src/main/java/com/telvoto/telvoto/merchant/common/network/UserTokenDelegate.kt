/*
 * Exposes the user token as a Kotlin property delegate backed by a Cache. Reads first try the
 * in-memory configCache. On a miss, they read the JSON string under the same key from cache.share,
 * parse it with Gson, and put the result in configCache so later reads skip parsing. Writes are
 * handed to cache.set.
 */
package com.telvoto.telvoto.merchant.common.network

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.pojo.UserToken
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import rx.android.cache.Cache

internal class UserTokenDelegate(private val cache: Cache, private val key:String) : ReadWriteProperty<Any?, UserToken?> {

    /**
     * The no-argument form uses the shared Config.cache, keyed by the name of Config.USER_TOKEN.
     */
    constructor():this(Config.cache, Config.USER_TOKEN.name)

    override fun getValue(thisRef: Any?, property: KProperty<*>): UserToken? {
        return if (cache.configCache.containsKey(key)) {
            cache.configCache.get(key) as UserToken?
        } else {
            val json = cache.share.get(key)
            // No stored JSON means null, and nothing is put in configCache.
            if (json != null) {
                val type = object : TypeToken<UserToken>() {}.type
                (cache.gson.fromJson<UserToken>(json, type) as UserToken).apply { cache.configCache.put(key, this) }
            } else null
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: UserToken?) {
        cache.set(key, value)
    }
}
