/*
 * Runs a block on a TypedArray obtained from styled attributes and recycles it afterwards.
 */
package rx.android.common

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

fun Context.obtainStyledAttributes(set: AttributeSet?, attrs: IntArray, block: (TypedArray) -> Unit) {
    obtainStyledAttributes(set, attrs).use(block)
}

fun Context.obtainStyledAttributes(resId: Int, attrs: IntArray, block: (TypedArray) -> Unit) {
    obtainStyledAttributes(resId, attrs).use(block)
}

/**
 * recycle follows the block, so the array must not be kept or used once block returns.
 */
fun TypedArray.use(block: (TypedArray) -> Unit) {
    block(this)
    this.recycle()
}
