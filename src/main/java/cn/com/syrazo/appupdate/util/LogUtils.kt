package cn.com.syrazo.appupdate.util

import android.util.Log

/**
 * Debug log of the update module; the message is formatted only when arguments are given, so raw
 * JSON with '%' passes as it is.
 */
object LogUtils {
    private const val TAG = "AppUpdate"

    fun d(msg: String, vararg args: Any?) {
        Log.d(TAG, if (args.isEmpty()) msg else msg.format(*args))
    }

    fun e(t: Throwable, msg: String, vararg args: Any?) {
        Log.e(TAG, if (args.isEmpty()) msg else msg.format(*args), t)
    }
}
