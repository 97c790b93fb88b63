/*
 * Builds the signed latest-version request and queues it with the retrying policy.
 */
package cn.com.syrazo.appupdate.network

import cn.com.syrazo.appupdate.util.AppVersionChecker

import com.android.volley.Response

import org.json.JSONObject

object Requests {

    fun appVersionCheck(platformMerchantId: String, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener): Any {
        val param = ParamBuilder.newInstance()
                .setApiName("Syrazo.Platform.App.Contract.IAppVersionService.GetLatestVersion")
                .put("Data", AppVersionChecker.key)
                .put("PlatformMerchantId", platformMerchantId)
        // The returned tag can be passed to RequestManager.cancel to drop the request.
        return RequestManager.add(JsonObjectRequest(param.build(), listener, errorListener))
    }
}
