/*
 * Backs a nullable Boolean property with the shared Cache, looking in configCache first and
 * otherwise parsing the JSON in share with Gson and caching the parsed value; writes go to
 * cache.set.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import com.google.gson.reflect.TypeToken

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import rx.android.cache.Cache

class IsAdminProperty(private val cache: Cache, private val key: String) : ReadWriteProperty<Any, Boolean?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean? {
        return cache.run {
            // A key present in configCache with a null value returns null without consulting
            // share.
            if (configCache.containsKey(key)) {
                configCache[key] as Boolean?
            } else {
                share[key]?.let {
                    val data = gson.fromJson<Any>(it, object : TypeToken<Boolean>() {}.type) as Boolean
                    configCache[key] = data
                    data
                }
            }
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, newValue: Boolean?) {
        cache.set(key, newValue)
    }
}
