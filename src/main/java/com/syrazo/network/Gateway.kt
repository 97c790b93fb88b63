/*
 * Fetches an OAuth access token with client credentials and keeps it in the shared network cache.
 * The accessToken property reads through the in-memory config cache and falls back to persisted
 * JSON, which it parses and memoizes. requestAccessToken performs a blocking HTTP call, so it must
 * run off the main thread; it writes the result back through the same delegate. All traffic uses a
 * client pinned to TLS 1.2, HTTP/1.1 and 10-second timeouts, and logs full bodies with secrets
 * masked.
 */
package com.syrazo.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

class Gateway {

    private val gson = Gson()

    // Looks in the in-memory cache first, then falls back to the persisted JSON
    var accessToken: AccessToken? by object : ReadWriteProperty<Any, AccessToken?> {
        private val cache = Network.cache
        private val key = "AccessToken"

        override fun getValue(thisRef: Any, property: KProperty<*>): AccessToken? {
            // A key present in the memory cache wins even when its stored value is null, so the
            // persisted copy is then never read.
            return if (cache.configCache.containsKey(key)) {
                cache.configCache[key] as AccessToken?
            } else {
                val json = cache.share.get(key)
                if (json != null) {
                    val type = object : TypeToken<AccessToken>() {}.type
                    // The parsed token is stored in memory so later reads skip JSON parsing.
                    val token = cache.gson.fromJson<Any>(json, type) as AccessToken
                    cache.configCache[key] = token
                    token
                } else null
            }
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: AccessToken?) {
            cache.set(key, value)
        }
    }
        /**
         * Only requestAccessToken assigns the token, so outside code can only read it.
         */
        private set

    /**
     * Restricts connections to TLS 1.2 with three AES-128-GCM suites.
     */
    private val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_2)
        .cipherSuites(
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
        ).build()

    private val client =
        OkHttpClient.Builder()
            .addInterceptor(logger())
            .connectionSpecs(mutableListOf(spec))
            .sslSocketFactory(SSLSocketFactoryCompat(), javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as java.security.KeyStore?) }.trustManagers[0] as javax.net.ssl.X509TrustManager)
            .protocols(mutableListOf(Protocol.HTTP_1_1))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

    fun requestAccessToken(): AccessToken? {
        val url = "${Network.config.path}/oauth/token?grant_type=client_credentials&client_id=${Network.config.id}&client_secret=${Network.config.secret}"
        val request = Request.Builder().url(url).build()
        try {
            // execute blocks the calling thread until the server replies or a 10-second timeout
            // fires.
            val response = client.newCall(request).execute()
            // Any non-200 status stores null, clearing a previously held token.
            accessToken = if (response.code() == 200) {
                val body = response.body()!!
                val accessToken = gson.fromJson(body.string(), AccessToken::class.java)
                // Stamps the deadline at receipt time, since expires_in is relative.
                accessToken.resetExpiresTime()
                accessToken
            } else null
            // Closing the response releases its connection back to the pool.
            response.close()
        } catch (e: Exception) {
            // Network or parse failures also clear the stored token rather than propagate.
            accessToken = null
        }
        // Returns the value as re-read through the delegate getter.
        return accessToken
    }

    private fun logger(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
            try {
                // Log lines are URL-decoded first so the masking patterns match encoded secrets.
                Log.e("GATEWAY-----", redact(URLDecoder.decode(it, "utf-8")))
            } catch (e: Exception) {
                // an unknown encoding or a stray percent sign: the line is logged undecoded
                e.printStackTrace()
                Log.e("GATEWAY-----", redact(it))
            }
        })
        // BODY level logs headers and full request and response bodies.
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        return interceptor
    }

    // Masks the client secret and issued tokens before they reach the log
    private fun redact(message: String): String =
        message.replace(Regex("(client_secret=)[^&\\s]*"), "\$1***")
            .replace(Regex("(\"(?:access|refresh)_token\"\\s*:\\s*\")[^\"]*"), "\$1***")

}
