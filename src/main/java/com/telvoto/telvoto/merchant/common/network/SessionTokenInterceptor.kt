/*
 * Adds a SessionToken header to each outgoing OkHttp request when a stored user token exists and
 * reports itself valid. Otherwise the request passes on unchanged.
 */
package com.telvoto.telvoto.merchant.common.network

import com.telvoto.telvoto.merchant.pojo.UserToken
import okhttp3.Interceptor
import okhttp3.Response

class SessionTokenInterceptor:Interceptor {

    /**
     * Each read builds a fresh delegate, so the stored token is looked up again for every request.
     */
    private val userToken: UserToken? get() = UserTokenDelegate().getValue(null, ::userToken)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().let {
            val token = userToken
            if (token?.isValid() ?: false) {
                it.newBuilder().addHeader("SessionToken", token!!.token).build()
            }else{
                it
            }
        }
        return chain.proceed(request)
    }
}
