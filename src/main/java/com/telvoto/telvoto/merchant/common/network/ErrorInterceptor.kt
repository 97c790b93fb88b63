package com.telvoto.telvoto.merchant.common.network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import rx.android.debug.logv

/**
 * Rewrites every non-200 response, and any exception thrown further down the chain, into a 200
 * with a Status false JSON body, so callers only ever see a parsed Response.
 */
class ErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response? = null
        return try {
            // response is kept outside the try so that a failure after proceed can still close its
            // body.
            response = chain.proceed(chain.request())
            val code = response.code()
            if (code == 200) response else {
                // string() consumes the original body, so it is read only here for logging and
                // then replaced below.
                logv("OKHTTP") { """ ${chain.request().url()} request is error !
                    | ${response.body()?.string()}
                    | TO
                    | {"ErrorCode": "$code","ErrorDetail": "", "Message": "服务开小差了","Status": false}""".trimMargin()
                }
                // A 404 becomes a 200 whose body carries ErrorCode "404", keeping the original
                // headers; the original body is closed first.
                response.close()
                response.newBuilder()
                        .code(200)
                        .body(ResponseBody.create(MediaType.get("application/json"), """{"ErrorCode": "$code","ErrorDetail": "", "Message": "服务开小差了","Status": false}"""))
                        .build()
            }

        } catch (e: Exception) {
            response?.close()
            // With no upstream response a fresh one is built, which needs the request and protocol
            // set; ErrorCode "9999" marks a transport failure.
            Response.Builder()
                    .code(200)
                    .request(chain.request())
                    .protocol(Protocol.HTTP_1_1)
                    .message("net error")
                    .body(ResponseBody.create(MediaType.get("application/json"), """{"ErrorCode": "9999","ErrorDetail": "", "Message": "网络异常","Status": false}"""))
                    .build()
        }
    }

}
