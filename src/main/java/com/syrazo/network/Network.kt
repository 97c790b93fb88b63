/*
 * Holds process-wide network settings and builds preconfigured OkHttp clients. Call init with a
 * Context before reading cache. Configuration is applied through config { … } with fluent setters
 * whose backing properties are read-only from outside. newClient returns a builder rather than a
 * client, so callers can add interceptors before building.
 */
package com.syrazo.network

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.TlsVersion

import rx.android.cache.Cache

object Network {

    val config: Config = Config()

    /**
     * Reading this before init throws UninitializedPropertyAccessException. Calling init again
     * replaces the Cache.
     */
    lateinit var cache: Cache
        private set

    fun init(context: Context) = also {
        cache = Cache(context, "config")
    }

    /**
     * The block runs against the single shared Config, so later calls overwrite earlier values.
     */
    fun config(configBlock: Config.() -> Unit) = also {
        configBlock.invoke(config)
    }

    class Config internal constructor() {

        var debug: Boolean = false
            private set

        var path: String = ""
            private set

        var id: String = ""
            private set

        var secret: String = ""
            private set

        fun debug(debug: Boolean) = also {
            this.debug = debug
        }

        fun path(path: String) = also {
            this.path = path
        }

        fun id(id: String) = also {
            this.id = id
        }

        fun secret(secret: String) = also {
            this.secret = secret
        }

        /**
         * Restricts connections to TLS 1.2 with three AES-128-GCM ECDHE/DHE suites. Servers that
         * offer none of them fail the handshake.
         */
        val spec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                .build()

    }

    /**
     * Each call returns a new builder with the TLS 1.2 spec and the compat socket factory. It uses
     * HTTP/1.1 only and 10-second connect, read and write timeouts.
     */
    fun newClient(): OkHttpClient.Builder = OkHttpClient.Builder()
            .connectionSpecs(arrayListOf(config.spec))
            .sslSocketFactory(SSLSocketFactoryCompat(), javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as java.security.KeyStore?) }.trustManagers[0] as javax.net.ssl.X509TrustManager)
            .protocols(arrayListOf(Protocol.HTTP_1_1))
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)

}
