/*
 * Forwards every tag, tag-check, mobile-number and alias result into Push's shared subject, where
 * Push.execute picks out the message whose sequence matches the call that started it.
 */
package com.syrazo.push

import android.content.Context
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.service.JPushMessageReceiver

class PushMessageReceiver : JPushMessageReceiver() {

    override fun onCheckTagOperatorResult(context: Context, message: JPushMessage) {
        Push.pushResultObservable.onNext(message)
    }

    override fun onTagOperatorResult(context: Context, message: JPushMessage) {
        Push.pushResultObservable.onNext(message)
    }

    override fun onMobileNumberOperatorResult(context: Context, message: JPushMessage) {
        Push.pushResultObservable.onNext(message)
    }

    override fun onAliasOperatorResult(context: Context, message: JPushMessage) {
        Push.pushResultObservable.onNext(message)
    }
}
