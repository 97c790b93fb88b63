package cn.com.syrazo.appupdate.network

import cn.com.syrazo.appupdate.util.AppVersionChecker

import com.android.volley.Response

import org.json.JSONObject

object Requests {

    fun appVersionCheck(accessToken: String, l: Response.Listener<JSONObject>, e: Response.ErrorListener): Any {
        val param = ParamBuilder.newInstance()
                .setApiName("Syrazo.Platform.App.Contract.IAppVersionService.GetLatestVersion")
                .put("Data", AppVersionChecker.key)
                .put("PlatformMerchantId", accessToken)
        val req = JsonObjectRequest(param.build(), l, e)
        return RequestManager.add(req)
    }
}
