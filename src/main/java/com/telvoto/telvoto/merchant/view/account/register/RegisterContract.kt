/*
 * Declares how the registration screen and its presenter talk: the view exposes its lifecycle and
 * context, and the presenter checks mobile numbers and opens the agreement, login or
 * password-reset flows.
 */
package com.telvoto.telvoto.merchant.view.account.register

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.widget.TextView

import io.reactivex.Observable

interface RegisterContract {
    interface View : LifecycleOwner {
        fun getContext(): Context?
    }

    interface Presenter {

        var accountCache: String?

        fun isRegister(mobile: String): Observable<Boolean>

        fun checkRegisterMobile(phone: String, code: String, view: TextView)

        fun gotoAgreement()

        fun gotoLogin()

        fun gotoResetPassword(mobile: String)
    }
}
