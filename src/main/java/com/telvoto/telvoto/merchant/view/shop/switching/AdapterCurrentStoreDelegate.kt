/*
 * Delegates the adapter's current-store property to the shared cache under one key. A read is
 * served from the in-memory map when the key is present. Otherwise the persisted JSON is parsed
 * once and kept in memory. A write goes to cache.set.
 */
package com.telvoto.telvoto.merchant.view.shop.switching

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.pojo.Store
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import rx.android.cache.Cache

// Reads from the in-memory config cache first, then falls back to the persisted JSON.
class AdapterCurrentStoreDelegate(private val cache:Cache, private val key:String): ReadWriteProperty<Any, Store?> {

    /**
     * A stored null still counts as present, so it is returned as null without reading the
     * persisted string.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): Store? {
        return if(cache.configCache.containsKey(key)){
            cache.configCache[key] as Store?
        } else{
            // If no persisted string exists, the let block is skipped and the result is null.
            cache.share[key]?.let { data ->
                val type=object : TypeToken<Store>(){}.type
                (cache.gson.fromJson<Store?>(data,type) as Store).apply {
                    cache.configCache[key]=this
                }
            }
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Store?) {
        cache.set(key,value)
    }
}
