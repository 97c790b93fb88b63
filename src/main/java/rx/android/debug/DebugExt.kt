/*
 * Logging and timing helpers do nothing beyond running the work unless Debug.enable is true. Each
 * tag is wrapped in brackets.
 */
package rx.android.debug

import android.util.Log

/**
 * The message lambda runs only when logging is enabled, so building it costs nothing when
 * disabled.
 */
fun log(tag: String = Debug.defaultTag, block: () -> Any) {
    if (Debug.enable) {
        Log.d("[$tag]", "${block()}")
    }
}

fun logv(tag: String = Debug.defaultTag, block: () -> Any) {
    if (Debug.enable) {
        Log.v("[$tag]", "${block()}")
    }
}

fun loge(tag: String = Debug.defaultTag, block: () -> Any) {
    if (Debug.enable) {
        Log.e("[$tag]", "${block()}")
    }
}

/**
 * When enabled, block runs times times and the total is logged; with times = 3 and 12 ms elapsed,
 * " use time [12 ms];" is logged. When disabled, block runs once whatever times is.
 */
fun timer(tag: String = Debug.defaultTag, times: Int = 1, block: () -> Unit) {
    if (Debug.enable) {
        val start = System.currentTimeMillis()
        for (i in 0 until times) {
            block()
        }
        val used = System.currentTimeMillis() - start
        log(tag) { " use time [$used ms];" }
    } else {
        block()
    }
}
