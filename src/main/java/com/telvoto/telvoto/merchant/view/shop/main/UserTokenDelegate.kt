/*
 * Backs a UserToken? property with a Cache. Reads check the in-memory configCache first, and
 * otherwise parse the JSON string from cache.share with cache.gson and keep the result in
 * configCache. Writes go to cache.set.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.pojo.UserToken

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import rx.android.cache.Cache

class UserTokenDelegate(private val cache: Cache, private val key: String) : ReadWriteProperty<Any, UserToken?> {

    /**
     * A key present with a null value returns null without reading share.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>) = if (cache.configCache.containsKey(key)) cache.configCache[key] as UserToken?
    else {
        val value = cache.share.get(key)
        if (value != null) {
            val convertType = object : TypeToken<UserToken>() {}.type
            val token = cache.gson.fromJson<Any>(value, convertType) as UserToken
            cache.configCache[key] = token
            token
        } else null
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: UserToken?) {
        cache.set(key, value)
    }
}
