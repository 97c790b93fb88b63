/*
 * Read JPush notification extras from a possibly null Bundle, falling back to the given default
 * when the bundle is null or the key is absent.
 */
package com.syrazo.push

import android.os.Bundle
import cn.jpush.android.api.JPushInterface

fun Bundle?.id(default: Int = 99) = this?.getInt(JPushInterface.EXTRA_NOTIFICATION_ID, default)
        ?: default

fun Bundle?.title(default: String = "") = this?.getString(JPushInterface.EXTRA_TITLE, default)
        ?: default

fun Bundle?.message(default: String = "") = this?.getString(JPushInterface.EXTRA_MESSAGE, default)
        ?: default
