/*
 * Draws a scanning overlay on top of a CameraPreview: it darkens everything outside the preview's
 * framing rect, outlines that rect, draws green corner brackets and moves a scan-line bitmap up
 * and down inside it. All geometry is computed into cached paths and a RectF when the attached
 * preview reports previewSized. Only after that does setAnimator start the scan-line animation,
 * and onDraw just paints the cached shapes. Nothing is drawn beyond an empty mask until
 * cameraPreview is assigned and has sized its preview.
 */
package com.telvoto.telvoto.merchant.common.view.qr

import com.journeyapps.barcodescanner.CameraPreview
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.telvoto.telvoto.merchant.R

class QRFinderView : View {

    /**
     * Null until refreshSizes receives a rect. setAnimator and the update listener check it before
     * using it.
     */
    private var framingRect: Rect? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maskPath = Path()
    private val framingPath = Path()
    private val sharpPath = Path()
    private val scanLineRectF = RectF()

    private val maskColor: Int
    private val sharpSize: Float
    private val sharpWidth: Float
    /**
     * Null when the scanLine attribute is missing, and then no scan line is laid out, animated or
     * drawn.
     */
    private val scanLine: Bitmap?
    private val scanDuration: Int

    private var animator: ValueAnimator? = null

    /**
     * Each assignment adds another state listener and never removes an earlier one. Only
     * previewSized is acted on.
     */
    var cameraPreview: CameraPreview? = null
        set(value) {
            field = value
            if (value != null) {
                value.addStateListener(object : CameraPreview.StateListener {
                    override fun previewSized() {
                        refreshSizes()
                        setAnimator()
                        invalidate()
                    }

                    override fun cameraClosed() {
                    }

                    override fun cameraError(error: Exception) {
                    }

                    override fun previewStarted() {
                    }

                    override fun previewStopped() {
                    }
                })
            }
        }

    /**
     * Defaults: a black mask at alpha 200, brackets 20 px long with a 4 px stroke, and a 2000 ms
     * sweep.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.QRFinderView)
        maskColor = attributes.getColor(R.styleable.QRFinderView_maskColor, Color.argb(200, 0, 0, 0))
        sharpSize = attributes.getDimension(R.styleable.QRFinderView_sharpSize, 20f)
        sharpWidth = attributes.getDimension(R.styleable.QRFinderView_sharpWidth, 4f)
        scanDuration = attributes.getInt(R.styleable.QRFinderView_scanDuration, 2000)

        val scanLineResId = attributes.getResourceId(R.styleable.QRFinderView_scanLine, -1)
        scanLine = if (scanLineResId != -1) {
            BitmapFactory.decodeResource(context.resources, scanLineResId)
        } else {
            null
        }
        attributes.recycle()
    }

    /**
     * The mask is the whole view minus the framing rect, so only the area around the rect is
     * darkened. Corners are inset by half the stroke minus 1. For example, with sharpWidth 4,
     * sharpSize 20 and a rect left 100, top 200, the top-left bracket goes from (101,221) up to
     * (101,201) and then right to (121,201). The other three brackets mirror this shape.
     */
    fun refreshSizes() {
        val cameraPreview = cameraPreview ?: return
        val framingRect = cameraPreview.framingRect
        val previewFramingRect = cameraPreview.previewFramingRect
        if (framingRect == null && previewFramingRect == null) {
            return
        }

        this.framingRect = framingRect

        maskPath.reset()
        maskPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        framingPath.reset()
        framingPath.addRect(framingRect!!.left.toFloat(), framingRect.top.toFloat(),
                framingRect.right.toFloat(), framingRect.bottom.toFloat(), Path.Direction.CW)
        maskPath.op(framingPath, Path.Op.DIFFERENCE)

        val cornerInset = sharpWidth / 2 - 1
        val cornerLeft = framingRect.left + cornerInset
        val cornerTop = framingRect.top + cornerInset
        val cornerRight = framingRect.right - cornerInset
        val cornerBottom = framingRect.bottom - cornerInset

        sharpPath.reset()
        sharpPath.moveTo(cornerLeft, cornerTop + sharpSize)
        sharpPath.rLineTo(0f, -sharpSize); sharpPath.rLineTo(sharpSize, 0f)
        sharpPath.moveTo(cornerRight - sharpSize, cornerTop); sharpPath.rLineTo(sharpSize, 0f); sharpPath.rLineTo(0f, sharpSize)
        sharpPath.moveTo(cornerRight, cornerBottom - sharpSize); sharpPath.rLineTo(0f, sharpSize); sharpPath.rLineTo(-sharpSize, 0f)
        sharpPath.moveTo(cornerLeft + sharpSize, cornerBottom); sharpPath.rLineTo(-sharpSize, 0f); sharpPath.rLineTo(0f, -sharpSize)

        if (scanLine != null) {
            scanLineRectF.left = cornerLeft
            scanLineRectF.top = cornerTop
            scanLineRectF.right = cornerRight
            // The line spans the inset width and keeps the bitmap's aspect ratio. For example, a
            // 300x10 bitmap over a 600 px span scales by 2 and becomes 20 px tall.
            scanLineRectF.bottom = scanLineRectF.top + ((scanLineRectF.width() / scanLine.width) * scanLine.height)
        }
    }

    fun setAnimator() {
        val framingRect = this.framingRect
        val scanLine = this.scanLine
        if (framingRect == null || scanLine == null) {
            return
        }

        // The line travels from the top of the rect to where its bottom meets the rect bottom,
        // then back, forever; a new preview size replaces the running animator.
        animator?.cancel()
        // For example, a 400 px rect with a 20 px line animates from 0 to 380.
        animator = ValueAnimator.ofFloat(0f, framingRect.height() - scanLineRectF.height()).apply {
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            duration = scanDuration.toLong()
            addUpdateListener {
                val rect = this@QRFinderView.framingRect
                if (rect != null) {
                    val offset = it.animatedValue as Float
                    val delta = offset - (scanLineRectF.top - rect.top)
                    scanLineRectF.offset(0f, delta)
                    if (this@QRFinderView.framingRect != null) {
                        // Only the framing rect area is redrawn, and postInvalidate also works
                        // from a thread other than the UI thread.
                        postInvalidate(rect.left, rect.top, rect.right, rect.bottom)
                    }
                }
            }
        }
        animator?.start()
    }

    /**
     * The animator repeats forever, so it is cancelled here to stop further updates after detach.
     */
    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * The shared paint is reset on each draw: a filled mask first, then a 1 px white outline, then
     * green brackets at sharpWidth. The bitmap is drawn last, scaled into scanLineRectF.
     */
    override fun onDraw(canvas: Canvas) {
        paint.color = maskColor
        paint.style = Paint.Style.FILL
        canvas.drawPath(maskPath, paint)

        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        paint.strokeWidth = 1f
        canvas.drawPath(framingPath, paint)

        paint.color = Color.GREEN
        paint.strokeWidth = sharpWidth
        canvas.drawPath(sharpPath, paint)

        scanLine?.let {
            canvas.drawBitmap(it, null, scanLineRectF, null)
        }
    }
}
