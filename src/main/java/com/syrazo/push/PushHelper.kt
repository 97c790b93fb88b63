package com.syrazo.push

import android.content.Context
import cn.jpush.android.api.JPushInterface

/**
 * Sets or clears this device's push tags; each call runs at once through Push.execute (with its
 * retries), so callers need not subscribe.
 */
class PushHelper(private val context: Context) {

    fun subscribe(vararg tags: String) {
        Push.execute { JPushInterface.setTags(context, it, tags.toSet()) }.subscribe({}, {})
    }

    fun unsubscribe() {
        Push.execute { JPushInterface.cleanTags(context, it) }.subscribe({}, {})
    }
}
