/*
 * Builds one Retrofit instance on a shared OkHttp client whose interceptors add the session token,
 * rewrite failures as JSON error bodies and apply gateway handling, and hands out service proxies.
 */
package com.telvoto.telvoto.merchant.common.network

import com.syrazo.network.GatewayInterceptor
import com.syrazo.network.Network
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.reflect.KClass

object Api {

    private val apiCache = HashMap<KClass<*>, Any>()

    private val client = Network.newClient()
            .addInterceptor(SessionTokenInterceptor())
            .addInterceptor(ErrorInterceptor())
            .addInterceptor(GatewayInterceptor()).build()

    private val retrofit = Retrofit.Builder()
            .baseUrl("https://gateway.vendor.example/api/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()

    /**
     * Creates each interface proxy once per KClass and returns the cached one afterwards.
     */
    fun <T: Any> get(api: KClass<T>): T = apiCache.getOrPut(api) {
        retrofit.create(api.java)
    } as T

    /**
     * Builds a fresh ServiceApi proxy on every call, outside apiCache.
     */
    fun get(): ServiceApi = retrofit.create(ServiceApi::class.java)

}
