/*
 * Start-up screen that decides where the app goes first: after an update check it either closes or
 * resolves a user token, sending the user to sign in through AccountActivity when no valid token
 * is cached, then opens the token's nextUrl through CustomScheme. The token lives in Config.cache
 * via CacheProperty, so the value read after sign-in is whatever AccountActivity stored there.
 * Both subscriptions stop at onDestroy.
 */
package com.telvoto.telvoto.merchant.view.loading

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.CustomScheme
import com.telvoto.telvoto.merchant.common.checkUpdate
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.common.Optional
import rx.android.common.optional
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.router

class LoadingActivity : AppCompatActivity() {

    private val life = lifecycle.toObservable()

    private var token: UserToken? by CacheProperty(Config.cache, Config.USER_TOKEN.name)

    private val isExit by lazy { intent.getBooleanExtra("isExit",false) }

    private val customScheme by lazy { CustomScheme(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        supportActionBar?.hide()

        // When launched with isExit, the screen shows for one second and then closes, skipping the
        // update check.
        if (isExit) {
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
            }, 1000L)
            return
        }

        // Update check result: 0 and 1 continue to the main screen, 2 closes the app
        checkUpdate(this)
                .takeUntil(life.onDestroy())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ code ->
                    when (code) {
                        0 -> {
                            gotoMain()
                        }
                        1 -> {
                            gotoMain()
                        }
                        2 -> {
                            finish()
                        }
                    }
                })
    }

    private fun gotoMain() {
        token().takeUntil(life.onDestroy())
                .subscribe { token ->
                    if (token.isNull()) finish() else {
                        // A token without nextUrl falls back to the home route, and if exec
                        // returns false for the parsed URI, the home route is tried instead.
                        val next = token.value!!.nextUrl ?: "native://home/replace"
                        Log.d("token return=>", next)
                        if (!customScheme.exec(Uri.parse(next))) {
                            customScheme.exec(Uri.parse("native://home/replace"))
                        }
                    }
                }

    }

    private fun token(): Observable<Optional<UserToken>> {
        return if (token != null && token!!.isValid()) {
            Observable.just(token.optional())
        } else {
            // After AccountActivity returns, the delegate is read again, so the result is whatever
            // was cached at that moment; if that is null, gotoMain finishes the activity.
            router(AccountActivity::class)
                    .startForResult()
                    .map { token.optional() }
        }
    }
}
