/*
 * Emits a single map whose userId comes from the token, or is an empty string when there is no
 * token or user id.
 */
package com.telvoto.telvoto.merchant.view.tech

import com.telvoto.telvoto.merchant.view.web.WebFragment
import io.reactivex.Observable

class TechFragment : WebFragment() {
    override fun queries(): Observable<Map<String, String>> = Observable.just(mapOf("userId" to token?.userId.orEmpty()))
}
