/*
 * Extends Config.CacheKeys so each key can be read and written through Kotlin property delegation,
 * or watched as an RxJava stream of Optional values. Both are backed by Config.cache and addressed
 * by the key's name. A separate Context extension gathers app identity and build-time values into
 * label/value pairs and opens ConfigInfoActivity with them under the "configs" extra.
 */
package com.telvoto.telvoto.merchant.common.config

import android.content.Context
import com.telvoto.telvoto.merchant.BuildConfig
import com.telvoto.telvoto.merchant.R
import io.reactivex.Observable
import rx.android.common.Optional
import rx.android.debug.ConfigInfoActivity
import rx.android.router.router
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Returns a nullable delegate; the overload below takes a default and yields a non-null T.
 */
inline fun <reified T> Config.CacheKeys<T>.property(): ReadWriteProperty<Any, T?> {
    return Config.cache.property(name)
}

inline fun <reified T : Any> Config.CacheKeys<T>.property(default: T): ReadWriteProperty<Any, T> {
    return Config.cache.property(name, default)
}

/**
 * Lets a key appear directly after "by"; the owner and property arguments are ignored, so this
 * always yields the nullable delegate.
 */
inline operator fun <reified T> Config.CacheKeys<T>.provideDelegate(thisRef: Any, p: KProperty<*>): ReadWriteProperty<Any, T?> = property()

fun <T> Config.CacheKeys<T>.observable(): Observable<Optional<T>> {
    return Config.cache.observable(name)
}

/**
 * Emits the currently stored value first, then every later change.
 */
private inline fun <reified T> Config.CacheKeys<T>.stickyObservable(): Observable<Optional<T>> {
    return Config.cache.stickyObservable(name)
}

/**
 * 展示调试信息
 * @see ConfigInfoActivity
 */
fun Context.showConfigInfo() {
    router(ConfigInfoActivity::class)
        .with("configs", arrayListOf<Pair<String, String>>().apply {
            add("应用名" to getString(R.string.app_name))
            add("包名" to applicationContext.packageName)
            add("版本" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            add("环境" to BuildConfig.FLAVOR + BuildConfig.BUILD_TYPE)
            add("编译时间" to BuildConfig.BUILD_TIME)
            add("Git" to BuildConfig.GIT)
            add("网关地址" to BuildConfig.GATEWAY_ADDRESS)
            add("H5地址" to BuildConfig.H5_ADDRESS)
            add("EAI 地址" to BuildConfig.EAI_SERVICE_ADDRESS)
            add("EAI KEY" to BuildConfig.EAI_KEY)
        })
        .start()
}
