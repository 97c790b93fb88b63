/*
 * Defines the view and presenter pair for finishing registration. The view exposes its lifecycle
 * and a Context, and the presenter submits the form fields while a TextView shows loading.
 */
package com.telvoto.telvoto.merchant.view.account.completion

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.widget.TextView

interface CompletionContract {

    interface View : LifecycleOwner {
        fun getContext(): Context
    }

    interface Presenter {
        fun completionRegister(
            name: String,
            phone: String,
            password: String,
            street: String,
            areaId: String,
            merchantName: String,
            loadingView: TextView
        )
    }
}
