package com.syrazo.push

import android.os.Bundle

/**
 * A null bundle or a missing key gives the default.
 */
fun Bundle?.id(default: Int = 99) = this?.getInt("cn.jpush.android.NOTIFICATION_ID", default)
        ?: default

fun Bundle?.title(default: String = "") = this?.getString("cn.jpush.android.TITLE", default)
        ?: default

fun Bundle?.message(default: String = "") = this?.getString("cn.jpush.android.MESSAGE", default)
        ?: default
