package cn.com.syrazo.appupdate.network

import org.json.JSONObject

/**
 * Reads the server's answer envelope: it is ok unless IsError is set.
 */
class ResponseParser(response: JSONObject) {
    val isOk: Boolean = !response.optBoolean("IsError", true)
}
