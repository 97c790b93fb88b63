package com.telvoto.telvoto.merchant.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.telvoto.telvoto.merchant.BuildConfig
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat pay entry (WeChat requires this class name). An order in EXTRA_TEXT is paid through
 * AccountingCenterPayHandler, an "extra_orderId" through RepairPayHandler; WeChat's answer comes
 * back through handleIntent to the same handler.
 */
class WXPayEntryActivity : Activity() {

    private lateinit var api: IWXAPI

    private lateinit var handler: PayHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID)
        handler = if (intent.hasExtra(Intent.EXTRA_TEXT) || !intent.hasExtra("extra_orderId")) AccountingCenterPayHandler() else RepairPayHandler()
        handler.init(this, api)
        api.handleIntent(intent, handler)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, handler)
    }
}
