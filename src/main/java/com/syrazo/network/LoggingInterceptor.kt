/*
 * Logs each HTTP exchange when Network.config.debug is on, and passes requests straight through
 * otherwise. The whole log is built in one StringBuilder and emitted with logv once per exchange.
 * This happens both on success and when proceed throws. Credential headers are masked, and request
 * and response bodies are printed in full.
 */
package com.syrazo.network

import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.Response

import okio.Buffer

import rx.android.debug.logv

internal class LoggingInterceptor(private val tag: String = "OKHTTP") : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // When debug is off, the request is not copied, timed or logged.
        if (Network.config.debug) {
            val request = chain.request()
            val builder = StringBuilder()
            // Only the presence of a credential header is logged, as "****". An absent header
            // prints as "null" through line().
            builder.line("HTTP START:")
                    .line(request.method(), " ", request.url())
                    .line("\t", "SessionToken : ", request.header("SessionToken")?.let { "****" }, ";")
                    .line("\t", "Authorization : ", request.header("Authorization")?.let { "****" }, ";")
            // contentLength is -1 for an unknown length and falls back to -1 when there is no
            // body. Only bodies with a known positive length are written into a buffer and logged
            // as UTF-8.
            val requestContentLength = request.body()?.contentLength() ?: -1L
            if (requestContentLength > 0L) {
                val buffer = Buffer()
                request.body()!!.writeTo(buffer)
                builder.line("\t", buffer.readString(UTF8))
            }
            try {
                // The duration uses wall-clock milliseconds around proceed. For example, a start
                // of 1000 and an end of 1250 logs "USE: 250ms".
                val startMillis = System.currentTimeMillis()
                val response = chain.proceed(request)
                val tookMs = System.currentTimeMillis() - startMillis
                builder.line("RESPONSE:")
                        .line("\t", "CODE: ", response.code(), ";")
                        .line("\t", "USE: ", tookMs, "ms", ";")
                        .line("\t", "LENGTH: ", response.body()?.contentLength() ?: 0L, ";")
                // Errors while reading the body are swallowed, so that the headers and code are
                // still logged.
                try {
                    val bodyCharset = response.body()!!.contentType()?.charset(UTF8)
                            ?: UTF8
                    // read a copy of the buffered body so the caller can still consume it
                    builder.line("\t", response.body()!!.source().run {
                        // Asks the source to buffer up to the whole body in memory before the
                        // clone is read.
                        request(Long.MAX_VALUE)
                        buffer.clone().readString(bodyCharset)
                    })
                } catch (ex: Exception) {
                }
                builder.line("HTTP END")
                logv(tag) { builder }
                return response
            } catch (ex: Exception) {
                builder.line("HTTP FAILED: $ex")
                logv(tag) { builder }
                throw ex
            }
        } else {
            return chain.proceed(chain.request())
        }
    }

    /**
     * Appends each argument's toString() and then a newline. It returns the same builder so that
     * calls can be chained.
     */
    private fun StringBuilder.line(vararg text: Any?) = also {
        text.forEach { append(it.toString()) }
        append("\n")
    }

    private val UTF8 = Charset.forName("UTF-8")

}
