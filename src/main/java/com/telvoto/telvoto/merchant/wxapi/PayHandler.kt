/*
 * Pairs WeChat's event callbacks with an init step receiving the activity and API.
 */
package com.telvoto.telvoto.merchant.wxapi

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

interface PayHandler : IWXAPIEventHandler {
    fun init(activity: WXPayEntryActivity, api: IWXAPI)
}
