package com.telvoto.telvoto.merchant.common.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Root of a printable layout (recycle_qrcode). It is inflated without a parent and never shown,
 * so [contentBitmap] measures it at a fixed size, lays it out and draws it into a bitmap.
 */
class PrinterLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Size of the printed label in pixels. */
    var printWidth = 600
    var printHeight = 660

    val contentBitmap: Bitmap
        get() {
            measure(View.MeasureSpec.makeMeasureSpec(printWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(printHeight, View.MeasureSpec.EXACTLY))
            layout(0, 0, measuredWidth, measuredHeight)
            val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            return bitmap
        }
}
