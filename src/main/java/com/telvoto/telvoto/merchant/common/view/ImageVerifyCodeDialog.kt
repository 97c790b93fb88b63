/*
 * Dialog that shows a captcha image for a mobile number and emits the text the user types through
 * the subject that verify returns. verify must run before the dialog is first created, because
 * onCreate reads the lateinit mobile to load the first image. Confirming emits the typed code, and
 * cancelling emits an empty string. Every dismissal completes the subject and disposes any pending
 * image request.
 */
package com.telvoto.telvoto.merchant.common.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.facebook.drawee.view.SimpleDraweeView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.network.Api
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import rx.android.common.editorDone
import rx.android.common.toast

class ImageVerifyCodeDialog(context: Context) : Dialog(context, R.style.ImageVerificationCodeDialog) {

    /**
     * Set by verify, then read by onCreate and by taps on the image to load a fresh one.
     */
    private lateinit var mobile: String

    private var result: PublishSubject<String>? = null

    private var imageDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_image_verify_code)
        bindEvents();
        getImage(mobile)
    }

    private fun getImage(mobile: String) {
        // Drops an in-flight request, so a slower older response cannot replace the newer image.
        if (imageDisposable != null && !imageDisposable!!.isDisposed) {
            imageDisposable?.dispose()
        }
        imageDisposable = Api.get().getImageVerifyCode(mobile)
                .observeOn(AndroidSchedulers.mainThread())
                .loadingView(findViewById(R.id.image))
                .subscribe { resp ->
                    if (resp.status) {
                        findViewById<SimpleDraweeView>(R.id.image).setImageURI(resp.data)
                        // The old input no longer matches the new image, so it is cleared.
                        findViewById<EditText>(R.id.input).setText("")
                    } else {
                        context.toast(resp.message ?: context.getString(R.string.network_error))
                    }
                }
    }

    private fun bindEvents() {
        findViewById<EditText>(R.id.input).editorDone { confirm() }
        // Cancel fires before dismiss, so subscribers see the empty string and then completion.
        setOnCancelListener { result?.onNext("") }
        setOnDismissListener {
            result?.onComplete()
            if (imageDisposable != null && !imageDisposable!!.isDisposed) {
                imageDisposable?.dispose()
            }
        }
        findViewById<Button>(R.id.confirm).setOnClickListener { confirm() }
        findViewById<Button>(R.id.cancel).setOnClickListener { cancel() }
        findViewById<SimpleDraweeView>(R.id.image).setOnClickListener { getImage(mobile) }
    }

    fun verify(mobile: String): Observable<String> {
        this.mobile = mobile
        result = PublishSubject.create<String>()
        // onCreate loads the first image only; a dialog already created loads one for this mobile.
        if (imageDisposable != null) getImage(mobile)
        show()
        return result!!
    }

    fun confirm() {
        val verifyCode = findViewById<EditText>(R.id.input).text.toString()
        // Empty input keeps the dialog open with a toast and emits nothing.
        if (verifyCode.isEmpty()) {
            context.toast(R.string.verify_cannot_empty)
        } else {
            result?.onNext(verifyCode)
            dismiss()
        }
    }
}
