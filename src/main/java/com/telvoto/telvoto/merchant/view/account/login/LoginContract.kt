/*
 * Declares the login view and presenter. The view offers its lifecycle and a possibly null
 * Context, while the presenter logs in, opens password reset and exposes the last account used.
 */
package com.telvoto.telvoto.merchant.view.account.login

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.support.v4.app.ActivityOptionsCompat

interface LoginContract {

    interface View : LifecycleOwner {
        fun getContext(): Context?
    }

    interface Presenter {
        fun login(
            phone: String,
            password: String,
            view: android.view.View,
            loadingStatus: ((Boolean) -> Unit)? = null
        )

        fun gotoForgetPassword(phone: String?, options: ActivityOptionsCompat?)

        val accountCache: String?
    }

}
