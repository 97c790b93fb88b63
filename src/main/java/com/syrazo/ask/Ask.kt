/*
 * Opens a customer-service chat screen from an embedded chat SDK. init must run first with the app
 * key so the SDK is configured before open builds its intent. open is one Rx chain: it asks for
 * external-storage write permission, then either starts the chat activity with the caller's user
 * id, the assigned agent and any pre-sent text or image, or shows a toast.
 */
package com.syrazo.ask

import android.Manifest
import android.content.Context
import com.meiqia.core.callback.OnInitCallback
import com.meiqia.meiqiasdk.util.MQConfig
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.common.toast
import rx.android.permissions.Permissions
import java.io.File

object Ask {

    fun init(context: Context, key: String) {
        MQConfig.init(context, key, object : OnInitCallback {
            override fun onSuccess(clientId: String) {}
            override fun onFailure(code: Int, message: String) {}
        })
    }

    fun open(context: Context, user: String, agent: String, message: String? = null, image: File? = null) {
        Observable.just(true)
            .flatMap { Permissions.with(context).requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The result flag is true only when the permission was granted, and only then is
                // the chat screen launched.
                if (it.result) {
                    val builder = MQIntentBuilder(context)
                    // 客户在您自己网站上登录的用户 id
                    builder.setCustomizedId(user)
                    // 设置要分配的客服 id
                    builder.setScheduledAgent(agent)
                    // 预发送文本消息，不设置则不进行预发送
                    if (message != null) builder.setPreSendTextMessage(message)
                    // 预发送图片，不设置则不进行预发送
                    if (image != null) builder.setPreSendImageMessage(image)
                    context.startActivity(builder.build())
                } else {
                    context.toast("请开启读写外部存储权限")
                }
            }
    }

}
