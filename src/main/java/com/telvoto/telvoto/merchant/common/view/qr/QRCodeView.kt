/*
 * Wraps a zxing camera preview so that barcode decoding runs only while decoding has been
 * requested and the preview is active, and reports decoded results through an RxJava subject.
 * decode() sets the mode to START and starts a DecoderThread, previewStarted() starts one again
 * once the camera is running, and pause() or stopDecoding() stop it. The thread posts its messages
 * to resultHandler, whose callback forwards successful results to resultObservable only while the
 * mode is not STOP. Detaching the view completes the subject, which ends every subscription.
 */
package com.telvoto.telvoto.merchant.common.view.qr

import com.journeyapps.barcodescanner.CameraPreview
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet

import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.telvoto.telvoto.merchant.R
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.Decoder
import com.journeyapps.barcodescanner.DecoderFactory
import com.journeyapps.barcodescanner.DecoderResultPointCallback
import com.journeyapps.barcodescanner.DecoderThread
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.Util

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.HashMap

class QRCodeView : CameraPreview {

    enum class DecodeMode {
        STOP,
        START,
    }

    private lateinit var resultHandler: Handler
    private var decoderFactory: DecoderFactory? = null
    private var decoderThread: DecoderThread? = null

    internal var decodeMode = DecodeMode.STOP

    internal val resultObservable: PublishSubject<BarcodeResult> = PublishSubject.create()

    /**
     * Success messages are forwarded only in START mode, so a result that arrives after
     * stopDecoding() is consumed and dropped. Failure and possible-points messages are consumed
     * silently, and any other message id returns false.
     */
    private val resultCallback = object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            if (message.what == R.id.zxing_decode_succeeded) {
                val result = message.obj as BarcodeResult
                if (decodeMode != DecodeMode.STOP) {
                    resultObservable.onNext(result)
                }
                return true
            }
            return message.what == R.id.zxing_decode_failed || message.what == R.id.zxing_possible_result_points
        }
    }

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttrs: Int) : super(context, attrs, defStyleAttrs) {
        initialize()
    }

    /**
     * The default factory decodes only QR_CODE and CODE_128. The handler is bound to the looper of
     * the thread that runs the constructor, so decoder messages are handled on that thread.
     */
    private fun initialize() {
        decoderFactory = DefaultDecoderFactory(arrayListOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128))
        resultHandler = Handler(resultCallback)
    }

    /**
     * Must run on the main thread. A running decoder thread gets a new decoder straight away, so
     * later frames use the new factory without a restart.
     */
    fun setDecoderFactory(decoderFactory: DecoderFactory) {
        Util.validateMainThread()
        this.decoderFactory = decoderFactory
        decoderThread?.setDecoder(createDecoder())
    }

    /**
     * Falls back to createDefaultDecoderFactory() when no factory is set. The result-point
     * callback has to go into the hints before the decoder exists, so it is linked to the decoder
     * only after creation.
     */
    private fun createDecoder(): Decoder {
        @Suppress("FoldInitializerAndIfToElvis")
        if (decoderFactory == null) {
            decoderFactory = this.createDefaultDecoderFactory()
        }

        val callback = DecoderResultPointCallback()
        val hints = HashMap<DecodeHintType, Any>()
        hints[DecodeHintType.NEED_RESULT_POINT_CALLBACK] = callback

        val decoder = decoderFactory!!.createDecoder(hints)
        callback.decoder = decoder
        return decoder
    }

    fun getDecoderFactory(): DecoderFactory? {
        return decoderFactory
    }

    /**
     * Every call returns the same subject. If the preview is not active yet, no thread starts
     * here, and previewStarted() starts it later because the mode stays START.
     */
    fun decode(): Observable<BarcodeResult> {
        decodeMode = DecodeMode.START
        startDecoderThread()
        return resultObservable
    }

    fun stopDecoding() {
        decodeMode = DecodeMode.STOP
        stopDecoderThread()
    }

    fun createDefaultDecoderFactory(): DecoderFactory {
        return DefaultDecoderFactory()
    }

    /**
     * The old thread is always stopped first, so at most one decoder thread runs at a time.
     */
    private fun startDecoderThread() {
        stopDecoderThread()
        if (decodeMode != DecodeMode.STOP && isPreviewActive) {
            decoderThread = DecoderThread(this.cameraInstance!!, this.createDecoder(), this.resultHandler)
            decoderThread!!.setCropRect(previewFramingRect)
            decoderThread!!.start()
        }
    }

    override fun previewStarted() {
        super.previewStarted()
        startDecoderThread()
    }

    private fun stopDecoderThread() {
        if (decoderThread != null) {
            decoderThread!!.stop()
            decoderThread = null
        }
    }

    override fun pause() {
        stopDecoderThread()
        super.pause()
    }

    /**
     * After onComplete the subject ignores further results, so a view that is attached again emits
     * nothing through decode().
     */
    override fun onDetachedFromWindow() {
        resultObservable.onComplete()
        super.onDetachedFromWindow()
    }
}
