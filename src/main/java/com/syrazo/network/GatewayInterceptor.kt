/*
 * Adds a bearer token to every request and retries a rejected one once. The cached token is reused
 * until it is marked expired; otherwise a new one is requested. A 401 response triggers one fresh
 * token request and one repeat of the request.
 */
package com.syrazo.network

import okhttp3.Interceptor
import okhttp3.Response

internal class GatewayInterceptor : Interceptor {

    /**
     * The Gateway is built lazily on the first intercepted request and then shared by all later
     * calls.
     */
    private val gateway by lazy { Gateway() }

    override fun intercept(chain: Interceptor.Chain): Response {
        var token = gateway.accessToken?.takeUnless { it.isExpires } ?: gateway.requestAccessToken()
        var response = executeRealRequest(chain, token?.accessToken)
        // 401: the token was rejected, fetch a fresh one and retry once
        if (response.code() == 401) {
            // The first response is closed so that its connection is released before chain.proceed
            // runs again.
            response.close()
            token = gateway.requestAccessToken()
            response = executeRealRequest(chain, token?.accessToken)
        }
        return response
    }

    private fun executeRealRequest(chain: Interceptor.Chain, token: String?): Response = chain.proceed(
            chain.request().newBuilder().addHeader("Authorization", "Bearer ${token.orEmpty()}").build()
    )

}
