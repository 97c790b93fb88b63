/*
 * Runs a WeChat payment for an order passed as JSON in the launching intent's EXTRA_TEXT, and
 * reports the outcome as the activity result. init must run first: it stores the activity and API,
 * finishes early if WeChat is missing or the order text is empty, and otherwise builds and sends a
 * PayReq. onResp later maps the payment response to RESULT_OK, RESULT_CANCELED or
 * RESULT_FIRST_USER with a message in EXTRA_TEXT, then finishes the activity.
 */
package com.telvoto.telvoto.merchant.wxapi

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.telvoto.telvoto.merchant.R
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.json.JSONObject

class AccountingCenterPayHandler : PayHandler {
    /**
     * Set only in init, so onResp or getWXPayParameters called before it would throw on this
     * lateinit access.
     */
    private lateinit var activity: WXPayEntryActivity
    private lateinit var wxapi: IWXAPI

    override fun init(instance: WXPayEntryActivity, api: IWXAPI) {
        this.activity = instance
        this.wxapi = api
        // Failures come back as RESULT_FIRST_USER with a readable message under EXTRA_TEXT, so the
        // caller can tell them apart from a user cancel.
        if (!wxapi.isWXAppInstalled) {
            activity.setResult(
                Activity.RESULT_FIRST_USER,
                Intent().putExtra(
                    Intent.EXTRA_TEXT,
                    activity.getString(R.string.install_or_update_wechat)
                )
            )
            activity.finish()
            return
        }
        val orderInfo = activity.intent.getStringExtra(Intent.EXTRA_TEXT)
        if (!TextUtils.isEmpty(orderInfo)) {
            getWXPayParameters(orderInfo!!)
        } else {
            activity.setResult(
                Activity.RESULT_FIRST_USER,
                Intent().putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invalid_order))
            )
            activity.finish()
        }
    }

    override fun onResp(resp: BaseResp) {
        // Responses of other types skip the mapping, and other pay error codes leave the result
        // unset, but the activity finishes in every case.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> activity.setResult(Activity.RESULT_OK)
                BaseResp.ErrCode.ERR_USER_CANCEL -> activity.setResult(Activity.RESULT_CANCELED)
                BaseResp.ErrCode.ERR_COMM -> activity.setResult(
                    Activity.RESULT_FIRST_USER,
                    Intent().putExtra(
                        Intent.EXTRA_TEXT,
                        resp.errStr ?: "未知错误"
                    )
                )
                else -> {
                }
            }
        }
        activity.finish()
    }

    override fun onReq(req: BaseReq) {

    }

    private fun getWXPayParameters(orderInfo: String) {
        try {
            // Malformed text throws here and lands in the catch; missing keys do not throw,
            // because optString yields an empty string for them.
            val json = JSONObject(orderInfo)
            val payReq = PayReq()
            payReq.appId = json.optString("appid")
            payReq.partnerId = json.optString("partnerid")
            payReq.prepayId = json.optString("prepayid")
            payReq.packageValue = json.optString("package")
            payReq.nonceStr = json.optString("noncestr")
            payReq.timeStamp = json.optString("timestamp")
            payReq.sign = json.optString("sign")

            wxapi.sendReq(payReq)
        } catch (e: Exception) {
            activity.setResult(
                Activity.RESULT_FIRST_USER,
                Intent().putExtra(Intent.EXTRA_TEXT, "数据格式不正确")
            )
            activity.finish()
        }
    }

}
