/*
 * Backs a nullable UserToken property with the shared Cache: a read takes the configCache entry
 * for the key if the key is present, otherwise parses the JSON saved in share with Gson and caches
 * it in configCache, and a write goes to cache.set.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.pojo.UserToken

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import rx.android.cache.Cache

class UserTokenProperty(private val cache: Cache, private val key: String) : ReadWriteProperty<Any, UserToken?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): UserToken? {
        return cache.run {
            if (configCache.containsKey(key)) {
                configCache[key] as UserToken?
            } else {
                // When share has no entry the result is null and nothing is cached.
                share[key]?.let {
                    val data = gson.fromJson<Any>(it, object : TypeToken<UserToken>() {}.type) as UserToken
                    configCache[key] = data
                    data
                }
            }
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, newValue: UserToken?) {
        cache.set(key,newValue)
    }

}
