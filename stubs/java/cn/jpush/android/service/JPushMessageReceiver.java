/*
 * A stand-in for the JPush client SDK's cn.jpush.android.service.JPushMessageReceiver (the SDK is
 * not served here): turns the SDK's RECEIVE_MESSAGE broadcast into the operation-result callbacks.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] tags = intent.getStringArrayExtra("tags");
        JPushMessage message = new JPushMessage(intent.getIntExtra("sequence", 0), intent.getIntExtra("errorCode", 0),
                tags == null ? null : new HashSet<>(Arrays.asList(tags)));
        // Only tag results reach a callback; unlike the JPush SDK, this stub never calls the
        // alias, tag-check or mobile-number callbacks.
        if ("tag".equals(intent.getStringExtra("op"))) onTagOperatorResult(context, message);
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
    }
}
