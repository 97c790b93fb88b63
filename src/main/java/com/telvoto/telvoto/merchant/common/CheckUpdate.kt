@file:JvmName("CheckUpdate")

package com.telvoto.telvoto.merchant.common

import android.support.v7.app.AppCompatActivity
import cn.com.syrazo.appupdate.AppUpdate
import com.telvoto.telvoto.merchant.BuildConfig
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/** Seconds to wait for the update server; a failed check only toasts and never answers. */
const val CHECK_UPDATE_TIMEOUT = 10L

/**
 * Asks the update server for a newer version. Emits one code: 0 up to date (also when the check
 * fails or times out), 1 the user declined, 2 a forced update was refused, 3 updating.
 */
fun checkUpdate(activity: AppCompatActivity): Observable<Int> =
        Observable.create<Int> { emitter ->
            AppUpdate.check(activity, BuildConfig.EAI_KEY, BuildConfig.EAI_SECRET, BuildConfig.VERSION_NAME) { code ->
                if (!emitter.isDisposed) {
                    emitter.onNext(code ?: 0)
                    emitter.onComplete()
                }
            }
        }.subscribeOn(AndroidSchedulers.mainThread())
                .timeout(CHECK_UPDATE_TIMEOUT, TimeUnit.SECONDS, Observable.just(0))
                .take(1)
