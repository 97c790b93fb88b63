/*
 * Gets an SMS verification code for a phone number in two steps. A click checks the phone and
 * opens an image captcha dialog, and a non-empty answer is sent with the phone and service to the
 * SMS endpoint. A successful send saves its time in the config cache and starts a 60 second
 * countdown with the button disabled. Because the time is saved, a newly attached button resumes
 * whatever countdown remains. Emitting lifeEnd on detach ends both the request and the countdown
 * subscriptions.
 */
package com.telvoto.telvoto.merchant.common.view

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.widget.EditText
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.SmsVerifyCode
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import rx.android.common.isPhoneNumber
import rx.android.common.showSoftInput
import rx.android.common.toast

class SMSVerifyCodeButton : AppCompatButton {

    var phone: String? = null
    var service: Int? = null

    var smsVerifyInputView: EditText? = null

    /**
     * Backed by Config.cache, so these values outlive this view; lastRequestSms holds the epoch
     * milliseconds of the last successful send.
     */
    private var accountCache by Config.cache.property<String>(Config.ACCOUNT.name)
    private var lastRequestSms by Config.cache.property<Long>(Config.LAST_REQUEST_SMS.name)

    // Emits when the view is detached to end running subscriptions
    private val lifeEnd = PublishSubject.create<Int>()

    constructor(context: Context?) : super(context) {
        isAllCaps = false
        setText(R.string.get_verification_code)
        setOnClickListener { requestImageVerify() }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        isAllCaps = false
        setText(R.string.get_verification_code)
        setOnClickListener { requestImageVerify() }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isAllCaps = false
        setText(R.string.get_verification_code)
        setOnClickListener { requestImageVerify() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restores the cooldown on every attach, so recreating the screen does not reset the wait.
        checkLastRequestSms()
    }

    override fun onDetachedFromWindow() {
        // Ends the takeUntil-bound request and countdown before detaching, so neither updates the
        // detached view.
        lifeEnd.onNext(0)
        super.onDetachedFromWindow()
    }

    fun requestImageVerify() {

        if (phone.isPhoneNumber()) {
            accountCache = phone
            ImageVerifyCodeDialog(context)
                    .verify(phone!!)
                    .subscribe {
                        if (it.isNotEmpty()) {
                            requestSmsCode(phone!!, it)
                        }
                    }
        } else {
            toast(R.string.input_phone_number_invalid)
        }
    }

    private fun requestSmsCode(mobile: String, imageCode: String) {
        // Disabled while the request runs so repeated taps cannot send duplicates; both failure
        // paths enable it again.
        isEnabled = false
        Api.get()
                .getSmsVerifyCode(SmsVerifyCode(imageCode, mobile, service!!))
                .takeUntil(lifeEnd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.status) {
                        lastRequestSms = System.currentTimeMillis()
                        isEnabled = false
                        showCountDown(60)
                        toast(R.string.verify_code_is_send)
                        smsVerifyInputView?.apply {
                            setText("")
                            requestFocus()
                            showSoftInput()
                        }
                    } else {
                        isEnabled = true
                        toast(it.message ?: context.getString(R.string.validation_fails))
                        // A rejected answer reopens the captcha dialog for another attempt.
                        requestImageVerify()
                    }
                }, {
                    isEnabled = true
                    toast(R.string.network_error)
                })
    }

    private fun checkLastRequestSms() {
        // Whole seconds since the last send. With nothing stored it counts from 0, giving a very
        // large gap. A send 25 seconds ago gives gap 25 and a 35 second countdown.
        val gap = (System.currentTimeMillis() - (lastRequestSms ?: 0)) / 1000
        if (gap < 60) {
            isEnabled = false
            showCountDown(60 - gap)
        } else {
            isEnabled = true
            setText(R.string.get_verification_code)
        }
    }

    private fun showCountDown(second: Long) {
        // Emits 0 to second minus 1, once per second, starting at once. For 60 the label runs from
        // "60s" down to "1s", and completion restores the enabled default label.
        Observable.intervalRange(0, second, 0, 1, TimeUnit.SECONDS)
                .takeUntil(lifeEnd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ text = "${second - it}s" }, {}, {
                    isEnabled = true
                    setText(R.string.get_verification_code)
                })
    }

}
