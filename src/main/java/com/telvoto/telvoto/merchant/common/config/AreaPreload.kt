/*
 * After a three-second delay on the main thread, requests the area list and stores it only when
 * the response status is true. Errors are ignored, and release disposes the subscription.
 */
package com.telvoto.telvoto.merchant.common.config

import android.os.Handler
import android.os.Looper
import com.telvoto.telvoto.merchant.common.network.Api
import io.reactivex.disposables.Disposable

// Preload the area data
object AreaPreload {
    /**
     * Reads and writes go through the delegate behavior of the Config.AREA key.
     */
    var area by Config.AREA

    var disposable: Disposable? = null

    fun init() {
        Handler(Looper.getMainLooper()).postDelayed({
            disposable = Api.get().getArea().subscribe({
                if (it.status)
                    area = it.data
            }, {})
        }, 3000L)
    }

    fun release() {
        disposable?.dispose()
    }
}
