/*
 * Backs a nullable UserToken property with a shared cache. A read first checks the in-memory map,
 * then parses the JSON string stored under the key and keeps the result in that map. A write goes
 * straight to the cache's own setter.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.pojo.UserToken
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import rx.android.cache.Cache

class CacheTokenProperty(private val cache: Cache, private val key: String)
    : ReadWriteProperty<Any, UserToken?> {

    override fun getValue(thisRef: Any, property: KProperty<*>): UserToken? = cache.run {
        if (configCache.containsKey(key)) {
            configCache[key] as UserToken?
        } else {
            // A missing stored string yields null and nothing is kept, so the next read looks
            // again.
            val jsonStr = share[key]
            if (jsonStr != null) {
                val type = object : TypeToken<UserToken>() {}.type
                val value = gson.fromJson<Any>(jsonStr, type) as UserToken
                configCache[key] = value
                value
            } else {
                null
            }
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: UserToken?) {
        cache[key] = value
    }

}
