/*
 * Handles a WeChat payment keyed by an order id in the "extra_orderId" intent extra, giving
 * feedback through toasts rather than result data. init stores the activity and API and finishes
 * at once if WeChat is not installed. Otherwise it passes a non-empty order id on. onResp toasts
 * the outcome, sets RESULT_OK only on success, and finishes the activity for every response.
 */
package com.telvoto.telvoto.merchant.wxapi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.text.TextUtils
import com.telvoto.telvoto.merchant.R
import cn.com.syrazo.appupdate.util.Toasts
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI

class RepairPayHandler : PayHandler {
    private lateinit var activity: WXPayEntryActivity
    private lateinit var wxapi: IWXAPI

    override fun init(instance: WXPayEntryActivity, api: IWXAPI) {
        this.activity = instance
        this.wxapi = api
        if (!wxapi.isWXAppInstalled) {
            Toasts.show(activity, R.string.install_or_update_wechat)
            activity.finish()
            return
        }
        val orderId = activity.intent.getStringExtra("extra_orderId")
        if (!TextUtils.isEmpty(orderId)) {
            // getWXPayParameters only shows a fixed toast, so no PayReq is built or sent from
            // here.
            getWXPayParameters(orderId!!)
        } else {
            Toasts.show(activity, R.string.invalid_order)
        }
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> { Toasts.show(activity, R.string.order_paid_success)
                    // Cancel and error never call setResult, so the caller sees the activity's
                    // default result instead.
                    activity.setResult(Activity.RESULT_OK)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> Toasts.show(activity, R.string.order_pay_canceled)
                // On a general error it also opens WeChat's main launcher screen in its own task
                // via FLAG_ACTIVITY_NEW_TASK, just before this activity finishes.
                BaseResp.ErrCode.ERR_COMM -> {
                    Toasts.show(activity, R.string.order_wx_pay_error)
                    val intent = Intent()
                    val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                    intent.action = Intent.ACTION_MAIN
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.component = cmp
                    activity.startActivity(intent)
                }
                else -> {
                }
            }
        }
        activity.finish()
    }

    override fun onReq(req: BaseReq?) {

    }

    private fun getWXPayParameters(orderInfo: String) {
        Toasts.show(activity, "不支持改类支付")
    }

}
