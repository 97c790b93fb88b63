package rx.android.common

import android.content.Context

/**
 * 打开一个对话框
 *
 * @return RxAlert.Builder
 */

fun Context.dialog() = RxAlert.Builder(this)
