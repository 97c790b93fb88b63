/*
 * Holds one app-wide navigation stream; release completes it, after which it emits nothing more.
 */
package com.telvoto.telvoto.merchant.common.config

import io.reactivex.subjects.PublishSubject

object Observables {

    val navigation: PublishSubject<Pair<Int, String?>> = PublishSubject.create()

    fun release() {
        navigation.onComplete()
    }

}
