/*
 * Carries out login and the jump to password reset for a LoginContract.View. The phone is stored
 * in the Config.ACCOUNT-backed property before the request, so it is remembered even when login
 * fails. A successful response shows a toast, goes back with RESULT_OK and stores the response
 * data as the user token. The reset screen opens through a router postcard that takes an optional
 * phone extra and optional transition options.
 */
package com.telvoto.telvoto.merchant.view.account.login

import android.app.Activity
import android.support.v4.app.ActivityOptionsCompat
import android.view.View

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.provideDelegate
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.Login
import com.telvoto.telvoto.merchant.common.view.loadingView
import com.telvoto.telvoto.merchant.view.account.reset.ResetPasswordActivity

import rx.android.common.toast
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.goBack
import rx.android.router.router

class LoginPresenter(val view: LoginContract.View) : LoginContract.Presenter {

    private val life = view.lifecycle.toObservable()

    private fun getContext() = view.getContext()

    /**
     * Callers can read this through the contract, but only this class writes it.
     */
    override var accountCache: String? by Config.ACCOUNT
        private set

    private var userToken by Config.USER_TOKEN

    override fun login(phone: String, password: String, view: View, loadingStatus: ((Boolean) -> Unit)?) {
        // Saved before the request, so the next LoginFragment prefills this phone whatever the
        // outcome.
        accountCache = phone
        Api.get().login(Login(phone, password))
            .loadingView(view, loadingStatus)
            .takeUntil(life.onDestroy())
            .subscribe {
                if (it.status) {
                    getContext()!!.toast(R.string.login_success)
                    getContext()?.goBack(Activity.RESULT_OK)

                    // 保存token
                    userToken = it.data

                } else {
                    // A null message falls back to an empty string instead of the network error
                    // text.
                    getContext()!!.toast(it.message ?: "")
                }
            }
    }

    override fun gotoForgetPassword(phone: String?, options: ActivityOptionsCompat?) {
        val postcard = getContext()!!.router(ResetPasswordActivity::class)
        // The "phone" extra is added only when a valid phone was passed in.
        if (phone != null) {
            postcard.with("phone", phone)
        }
        if (options != null) {
            postcard.optionsCompat(options)
        }
        postcard.start()
    }


}
