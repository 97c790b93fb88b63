/*
 * Holds app-wide settings: the measured status bar height, the cache instance and the typed keys
 * used to store values in that cache. Call init with a Context before reading cache or relying on
 * STATUS_BAR_HEIGHT.
 */
package com.telvoto.telvoto.merchant.common.config

import android.annotation.SuppressLint
import android.content.Context
import com.telvoto.telvoto.merchant.common.view.dp2px
import com.telvoto.telvoto.merchant.pojo.Area
import com.telvoto.telvoto.merchant.pojo.OutworkerConfig
import com.telvoto.telvoto.merchant.pojo.Store
import com.telvoto.telvoto.merchant.pojo.UserToken
import rx.android.cache.Cache

/**
 * The config for the app.
 */
@SuppressLint("StaticFieldLeak")
object Config {
    var STATUS_BAR_HEIGHT = 0
        private set

    lateinit var cache: Cache
        private set

    const val CACHE_NAME = "cache"

    /**
     * Until this runs, reading cache throws because the property is lateinit.
     */
    fun init(context: Context) {
        STATUS_BAR_HEIGHT = try {
            // Looks up the platform's status_bar_height dimension. If that lookup fails, the catch
            // falls back to 24dp converted to pixels.
            context.resources.run { getDimensionPixelSize(getIdentifier("status_bar_height", "dimen", "android")) }
        } catch (e: Exception) {
            context.dp2px(24f)
        }

        cache = Cache(context, CACHE_NAME)
    }

    val ACCOUNT = CacheKeys<String>("ACCOUNT")
    val USER_TOKEN = CacheKeys<UserToken>("USER_TOKEN")
    val CURRENT_STORE = CacheKeys<Store>("CURRENT_STORE")
    val LAST_REQUEST_SMS = CacheKeys<Long>("LAST_REQUEST_SMS")
    val AREA = CacheKeys<List<Area>>("AREA")
    val LAST_READ_ORDER_TIME = CacheKeys<Long>("LAST_READ_ORDER_TIME")
    val IS_ADMIN = CacheKeys<Boolean>("IS_ADMIN")
    val OUTWORKER_CONFIG = CacheKeys<OutworkerConfig>("OUTWORKER_CONFIG")

    /**
     * Only the name is stored. T records the value type, so a property such as AreaPreload.area is
     * typed as List<Area>.
     */
    class CacheKeys<T>(val name: String)
}
