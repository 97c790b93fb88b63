/*
 * Sends the registration request built from the form fields. It ties the request to the view's
 * lifecycle and to a loading button, then goes back with RESULT_OK on success or shows a toast
 * otherwise.
 */
package com.telvoto.telvoto.merchant.view.account.completion

import android.app.Activity
import android.widget.TextView

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.Register
import com.telvoto.telvoto.merchant.common.view.loadingButton

import rx.android.common.toast
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.goBack

class CompletionPresenter(private val view: CompletionContract.View) : CompletionContract.Presenter {

    val life = view.lifecycle.toObservable()

    override fun completionRegister(name: String, phone: String, password: String, street: String, areaId: String, merchantName: String, loadingView: TextView) {
        // Register receives merchantName, areaId and street in its own order, which differs from
        // this method's parameter order.
        Api.get().register(Register(
            name,
            phone,
            password,
            merchantName,
            areaId,
            street
        ))
            .takeUntil(life.onDestroy())
            .loadingButton(loadingView)
            .subscribe({
                if (it.status) {
                    view.getContext().goBack(Activity.RESULT_OK)
                } else {
                    // A failed status shows the server message, falling back to the network error
                    // text when the message is null.
                    view.getContext().toast(it.message ?: view.getContext().getString(R.string.network_error))
                }
            }, { view.getContext().toast(R.string.network_error) })
    }


}
