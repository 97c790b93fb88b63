/*
 * Gates router navigation on sign-in: when the target class carries @SignIn(true) and the cached
 * token is missing or invalid, process shows a toast and opens AccountActivity for a result. The
 * returned Observable pairs the postcard with true if no sign-in was needed, or with whether that
 * screen returned RESULT_OK.
 */
package com.telvoto.telvoto.merchant.interceptor

import android.app.Activity.RESULT_OK
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.interceptor.annotation.SignIn
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import io.reactivex.Observable
import rx.android.common.toast
import rx.android.router.IRouterGuard
import rx.android.router.Postcard
import rx.android.router.router

class AuthRouterGuard : IRouterGuard {

    private var token by Config.cache.property<UserToken>(Config.USER_TOKEN.name)

    override fun process(postcard: Postcard): Observable<Pair<Postcard, Boolean>> {

        // Comparing with != true treats a null token the same as an invalid one.
        return if (isNeedSignIn(postcard) && token?.isValid() != true) {
            postcard.context.toast(R.string.please_sign_in)
            postcard.context.router(AccountActivity::class)
                    .transition(R.anim.act_bottom_in, R.anim.act_sink_bottom_out, R.anim.act_sink_bottom_in, R.anim.act_bottom_out)
                    .startForResult()
                    .map { postcard to (it.code == RESULT_OK) }
        } else
            Observable.just(postcard to true)
    }

    private fun isNeedSignIn(postcard: Postcard): Boolean {
        // A missing target, a class without the annotation, or @SignIn(false) all yield false.
        val cls = postcard.target ?: return false
        val annotation = cls.getAnnotation(SignIn::class.java)
        return annotation?.value ?: false
    }

}
