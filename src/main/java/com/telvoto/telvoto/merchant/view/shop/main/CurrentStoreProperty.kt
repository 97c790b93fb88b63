/*
 * Backs a nullable Store property with the shared Cache: a read returns the configCache entry for
 * the key when one exists, otherwise parses the JSON saved under the key in share with Gson and
 * keeps the result in configCache, while a write goes to cache.set.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.pojo.Store

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import rx.android.cache.Cache

class CurrentStoreProperty(private val cache: Cache, private val key: String) : ReadWriteProperty<Any, Store?> {
    override fun getValue(thisRef: Any, property: KProperty<*>): Store? {
        return cache.run {
            if (configCache.containsKey(key)) {
                configCache[key] as Store?
            } else {
                // A missing share entry gives null and caches nothing, so the next read checks
                // share again.
                share[key]?.let {
                    val data = gson.fromJson<Any>(it, object : TypeToken<Store>() {}.type) as Store
                    configCache[key] = data
                    data
                }
            }
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, newValue: Store?) {
        cache.set(key, newValue)
    }
}
