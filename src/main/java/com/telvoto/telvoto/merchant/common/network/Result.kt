/*
 * Adds RxJava helpers that spot expired sessions in responses, send the user to the login screen
 * and retry, toast failed responses and deliver on the main thread; result() builds on
 * authCheck().
 */
package com.telvoto.telvoto.merchant.common.network

import android.content.Context
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.pojo.Response
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import rx.android.common.toast
import rx.android.router.router
import java.util.concurrent.atomic.AtomicInteger

/**
 * Calls result with the response data, or with null on any error; a session still expired after
 * the retries completes without calling it.
 */
fun <T> Observable<Response<T>>.result(context: Context, result:(data:T?) -> Unit): Disposable {
    return authCheck(context)
            .subscribe({ resp ->
                result(resp.data)
            }, { _ -> result(null)})
}


fun <T> Observable<Response<T>>.authCheck(context: Context, showErrorToast: Boolean = true): Observable<Response<T>> {
    // Throwing inside doOnEach turns a 401 response into an error that retryWhen below can catch.
    val ob = doOnEach {
        if (it.value?.code == "401") { // token过期
            throw LoginRetry()
        }
    }
    .retryWhen { errors ->
        val doingIndex = AtomicInteger()
        // Errors other than LoginRetry are rethrown here, so they end the source with that error.
        errors.map { it as? LoginRetry ?: throw it }
                .takeWhile {
                    // Allows two re-logins: counts 0 and 1 pass, the third LoginRetry (count 2)
                    // ends the handler stream and the source completes without emitting.
                    doingIndex.getAndIncrement() != 2
                }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    context.toast(R.string.authorization_expires_please_login_again)
                    Config.cache[Config.USER_TOKEN.name] = null
                    // Each item the login screen's result emits resubscribes the source, repeating
                    // the request.
                    context.router(AccountActivity::class)
                            .transition(R.anim.act_bottom_in, R.anim.act_sink_bottom_out,
                                    R.anim.act_sink_bottom_in, R.anim.act_bottom_out)
                            .startForResult()
                }
    }.subscribeOn(AndroidSchedulers.mainThread())
    return (if (showErrorToast) {
        ob.observeOn(AndroidSchedulers.mainThread())
        .doAfterNext {
            if (!it.status) {
                context.toast(it.message ?: context.getString(R.string.network_error))
            }
        }
    } else { ob })
    .observeOn(AndroidSchedulers.mainThread())
}
