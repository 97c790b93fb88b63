/*
 * Drives the registration screen: it checks a phone and code with the server, opens the completion
 * screen, and on a confirmed result switches the host to the login tab. Each server call stops
 * when the view's lifecycle reaches destroy and delivers its result on the main thread. The tab
 * switches cast the view's context to SupportAccountTabChange, so that context must implement it
 * or the cast throws.
 */
package com.telvoto.telvoto.merchant.view.account.register

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.CheckRegisterMobile
import com.telvoto.telvoto.merchant.common.view.loadingButton
import com.telvoto.telvoto.merchant.view.account.AccountTabView
import com.telvoto.telvoto.merchant.view.account.SupportAccountTabChange
import com.telvoto.telvoto.merchant.view.account.completion.CompletionActivity
import com.telvoto.telvoto.merchant.view.account.reset.ResetPasswordActivity
import com.telvoto.telvoto.merchant.view.web.WebActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.common.toUri
import rx.android.common.toast
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.router

class RegisterPresenter(val view: RegisterContract.View) :
    RegisterContract.Presenter {

    /**
     * Lifecycle events as a stream; each request below ends at its destroy event.
     */
    private val life = view.lifecycle.toObservable()

    /**
     * Delegated property: reads and writes go through Config.cache under the ACCOUNT key's name.
     */
    override var accountCache: String? by Config.cache.property<String>(Config.ACCOUNT.name)

    /**
     * The button is handed to loadingButton while the request runs. A true status opens the
     * completion screen. Otherwise the server message is toasted, or validation_fails when that
     * message is null, and nothing is shown when the view has no context.
     */
    override fun checkRegisterMobile(phone: String, code: String, view: TextView) {
        Api.get().checkRegisterMobile(CheckRegisterMobile(phone, code))
                .takeUntil(this@RegisterPresenter.life.onDestroy())
                .loadingButton(view)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.status) {
                        gotoCompletion(phone)
                        return@subscribe
                    }
                    context?.let { ctx ->
                        ctx.toast(
                                it.message ?: ctx.getString(R.string.validation_fails)
                        )
                    }
                }
    }

    private fun gotoCompletion(phone: String) {
        // The context must be present here, since the non-null assertion throws otherwise.
        context!!.router(CompletionActivity::class)
                .with("phone", phone)
                .startForResult()
                .subscribe {
                    // Only RESULT_OK from the completion screen shows the success toast and
                    // switches to the login tab; a cancel leaves the register tab open.
                    if (it.code == Activity.RESULT_OK) {
                        context?.let {
                            it.toast(R.string.register_success_please_login)
                        }
                        (context as SupportAccountTabChange).changeTab(AccountTabView.TAB_LOGIN)
                    }
                }
    }

    override fun gotoAgreement() {
        context!!.router(WebActivity::class)
                .with("url", "https://agreement.example/app/registerprotocol".toUri())
                .start()
    }

    /**
     * True only when the status is true and data is exactly true, so a false status or null or
     * false data both map to false.
     */
    override fun isRegister(mobile: String): Observable<Boolean> {
        return Api.get()
                .isRegister(mobile)
                .takeUntil(life.onDestroy())
                .map {
                    it.status && it.data == true
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun gotoLogin() {
        (context as SupportAccountTabChange).changeTab(AccountTabView.TAB_LOGIN)
    }

    /**
     * The login tab is selected before the reset screen opens, so the host already shows login
     * behind it.
     */
    override fun gotoResetPassword(mobile: String) {
        (context as SupportAccountTabChange).changeTab(AccountTabView.TAB_LOGIN)
        context!!.router(ResetPasswordActivity::class)
                .with("phone", mobile)
                .start()
    }

    /**
     * Read from the view on every access, so it can be null at any call.
     */
    private val context: Context?
        get() = view.getContext()
}
