/*
 * Builds the signed parameter map for one API call. Values added with put go into a JSON body. The
 * method name and session key go straight into a case-insensitive sorted map. build fills in the
 * fixed fields, serializes the body and signs the sorted key=value string with
 * AppVersionChecker.secret. setApiName must be called before build, or build throws.
 */
package cn.com.syrazo.appupdate.network

import android.text.TextUtils

import cn.com.syrazo.appupdate.util.AppVersionChecker
import cn.com.syrazo.appupdate.util.LogUtils
import cn.com.syrazo.appupdate.util.SecurityUtils

import java.util.TreeMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ParamBuilder private constructor() {

    /**
     * Sorted case-insensitively, so joinParams always walks the keys in the same order: AppKey,
     * Body, Format, Method, SessionKey, Sign, Version.
     */
    private val params = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)

    private val body = JSONObject()


    companion object {
        private const val KEY_APP_KEY = "AppKey"
        private const val KEY_METHOD = "Method"
        private const val KEY_BODY = "Body"
        private const val KEY_FORMAT = "Format"
        private const val KEY_VERSION = "Version"
        private const val KEY_SIGN = "Sign"
        private const val KEY_SESSION_KEY = "SessionKey"

        fun newInstance(): ParamBuilder {
            return ParamBuilder()
        }
    }

    fun setApiName(value: String): ParamBuilder {
        if (!TextUtils.isEmpty(value)) {
            params[KEY_METHOD] = value
        }
        return this
    }

    fun setSessionKey(sessionKey: String): ParamBuilder {
        if (!TextUtils.isEmpty(sessionKey)) {
            params[KEY_SESSION_KEY] = sessionKey
        }
        return this
    }

    /**
     * Null values are dropped and the body is left unchanged.
     */
    fun put(key: String, value: String?): ParamBuilder {
        if (value != null) {
            try {
                body.putOpt(key, value)
            } catch (e: JSONException) {
                LogUtils.e(e, "Invalid json object key: %s, value: %s.", key, value)
            }

        }
        return this
    }

    /**
     * Skips both null and empty strings, whereas put keeps empty strings.
     */
    fun putOmitEmpty(key: String, value: String): ParamBuilder {
        return if (TextUtils.isEmpty(value)) {
            this
        } else put(key, value)
    }

    fun put(key: String, value: Int): ParamBuilder {
        try {
            body.putOpt(key, value)
        } catch (e: JSONException) {
            LogUtils.e(e, "Invalid json object key: %s, value: %s.", key, value)
        }

        return this
    }

    fun put(key: String, value: Boolean): ParamBuilder {
        try {
            body.putOpt(key, value)
        } catch (e: JSONException) {
            LogUtils.e(e, "Invalid json object key: %s, value: %s.", key, value)
        }

        return this
    }

    fun put(key: String, value: JSONObject?): ParamBuilder {
        if (value != null) {
            try {
                body.put(key, value)
            } catch (e: JSONException) {
                LogUtils.e(e, "Invalid json object key: %s, value: %s.", key, value)
            }

        }
        return this
    }

    fun put(key: String, value: JSONArray?): ParamBuilder {
        if (value != null) {
            try {
                body.put(key, value)
            } catch (e: JSONException) {
                LogUtils.e(e, "Invalid json object key: %s, value: %s.", key, value)
            }

        }
        return this
    }

    fun build(): Map<String, String> {
        if (TextUtils.isEmpty(params[KEY_METHOD])) {
            throw IllegalStateException("Method is not set.")
        }

        // The app key is read at build time, so it must be set on AppVersionChecker first.
        params[KEY_APP_KEY] = AppVersionChecker.key
        params[KEY_FORMAT] = "json"
        params[KEY_VERSION] = ""

        if (!params.containsKey(KEY_SESSION_KEY)) {
            params[KEY_SESSION_KEY] = ""
        }

        // The body is serialized here, so a put made after build only shows up if build is called
        // again.
        params[KEY_BODY] = body.toString()

        // The signature covers only non-empty values, so the empty Version and default SessionKey
        // drop out, for example AppKey=k&Body={...}&Format=json&Method=m.
        params[KEY_SIGN] = SecurityUtils.generateSign(joinParams(), AppVersionChecker.secret)

        LogUtils.d("Request %s", this)
        return params
    }

    private fun joinParams(): String {
        val sb = StringBuilder()
        for ((paramKey, paramValue) in params) {
            if (TextUtils.isEmpty(paramKey) || TextUtils.isEmpty(paramValue) || KEY_SIGN.equals(paramKey, ignoreCase = true)) {
                continue
            }

            sb.append(paramKey).append("=").append(paramValue).append("&")
        }

        // Drops the trailing ampersand. The required non-empty Method guarantees at least one
        // entry, so the length never goes below zero.
        return sb.toString().substring(0, sb.length - 1)
    }

    override fun toString(): String {
        return "method: " + params[KEY_METHOD] + "\nsession key: " + params[KEY_SESSION_KEY] +
                "\nbody: " + body.toString() + "\nsign: " + params[KEY_SIGN]
    }
}
