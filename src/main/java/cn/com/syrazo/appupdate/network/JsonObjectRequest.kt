package cn.com.syrazo.appupdate.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject

/**
 * POSTs the signed parameters as a form to the update server's root url and parses the answer as
 * a JSON object.
 */
class JsonObjectRequest(
    private val params: Map<String, String>,
    private val listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : Request<JSONObject>(Method.POST, RequestManager.mRootUrl, errorListener) {

    override fun getParams(): Map<String, String> = params

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> = try {
        Response.success(JSONObject(String(response.data, Charsets.UTF_8)), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JSONException) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: JSONObject) {
        listener.onResponse(response)
    }
}
