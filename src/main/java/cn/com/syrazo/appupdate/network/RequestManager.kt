/*
 * Holds one Volley queue for the app and the server root URL. init must run before any add or
 * cancel touches the lateinit queue. Each add returns a unique tag that cancel uses to drop that
 * request.
 */
package cn.com.syrazo.appupdate.network

import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Volley Request manager.
 */
object RequestManager {

    private lateinit var requestQueue: RequestQueue

    lateinit var mRootUrl: String

    fun init(context: Context, rootUrl: String) {
        requestQueue = Volley.newRequestQueue(context.applicationContext)
        mRootUrl = rootUrl
    }

    fun <T> addNoRetry(request: Request<T>): Any {
        // Generate tag
        val tag = Any()
        request.tag = tag
        // With maxNumRetries at -1, Volley finds no attempt remaining, so a failure is reported
        // immediately.
        request.retryPolicy = DefaultRetryPolicy(0, -1, 1f)

        // Run
        requestQueue.add(request)
        return tag
    }

    fun <T> add(request: Request<T>): Any {
        // Generate tag
        val tag = Any()
        request.tag = tag
        // Allows one retry, and the multiplier of 1 doubles the timeout from 5000 to 10000
        // milliseconds for that retry.
        request.retryPolicy = DefaultRetryPolicy(5000, 1, 1f)

        // Run
        requestQueue.add(request)
        return tag
    }

    fun cancel(tag: Any?) {
        if (tag != null) {
            requestQueue.cancelAll(tag)
        }
    }
}
