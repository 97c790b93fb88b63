/*
 * Shows toasts with a custom TextView layout, keeping at most one on screen. Every overload
 * funnels into Context.toast(String), which cancels the previously stored toast, inflates the
 * layout, and records the new toast in the file-level field. Each call builds a new Toast rather
 * than reusing the old one.
 */
package rx.android.common

import android.content.Context
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import rx.android.R

/**
 * Shared by all callers. It holds the latest toast even when it was built with show = false, so
 * the next call cancels it.
 */
private var toast: Toast? = null

fun Context.toast(msg: String, duration: Int = Toast.LENGTH_SHORT, show: Boolean = true): Toast {
    toast?.cancel()
    val tip = LayoutInflater.from(this).inflate(R.layout.layout_toast, null) as TextView
    return Toast(this).let {
        it.view = tip
        tip.text = msg
        it.duration = duration
        if (show) it.show()
        toast = it
        it
    }
}

fun Context.toast(@StringRes msg: Int, duration: Int = Toast.LENGTH_SHORT, show: Boolean = true): Toast {
    return toast(getString(msg), duration, show)
}

fun View.toast(msg: Int, duration: Int = Toast.LENGTH_SHORT, show: Boolean = true): Toast {
    return context.toast(msg, duration, show)
}

fun View.toast(msg: String, duration: Int = Toast.LENGTH_SHORT, show: Boolean = true): Toast {
    return context.toast(msg, duration, show)
}

/**
 * Returns null without creating or cancelling a toast when the fragment has no activity.
 */
fun Fragment.toast(msg: Int, duration: Int = Toast.LENGTH_SHORT, show: Boolean = true): Toast? {
    return activity?.toast(msg, duration, show)
}

fun Fragment.toast(msg: String, duration: Int = Toast.LENGTH_SHORT, show: Boolean = true): Toast? {
    return activity?.toast(msg, duration, show)
}
