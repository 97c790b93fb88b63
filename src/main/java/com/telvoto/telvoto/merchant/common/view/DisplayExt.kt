package com.telvoto.telvoto.merchant.common.view

import android.content.Context

/**
 * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
 */
fun Context.dp2px(dp: Float): Int {
    val scale = resources.displayMetrics.density
    return (dp * scale + 0.5f).toInt()
}

/**
 * Rounds to the nearest dp: 28px at density 2 gives 14.
 */
fun Context.px2dp(px: Int): Float {
    val scale = resources.displayMetrics.density
    return (px / scale + 0.5f).toInt().toFloat()
}
