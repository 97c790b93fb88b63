/*
 * A stand-in for the Meiqia chat SDK's com.meiqia.meiqiasdk.util.MQConfig (the SDK is not served
 * here): init checks the app key and gives this install a client id, kept in SharedPreferences.
 */
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meiqia.core.callback.OnInitCallback;

import java.util.UUID;

public class MQConfig {

    static String appKey;

    public static void init(Context context, String key, OnInitCallback callback) {
        if (TextUtils.isEmpty(key)) {
            callback.onFailure(400, "appkey is empty");
            return;
        }
        appKey = key;
        SharedPreferences prefs = context.getSharedPreferences("meiqia-stand-in", Context.MODE_PRIVATE);
        String clientId = prefs.getString(key, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, clientId).apply();
        }
        callback.onSuccess(clientId);
    }
}
