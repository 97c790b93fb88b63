/*
 * A stand-in for the Meiqia chat SDK's com.meiqia.meiqiasdk.util.MQIntentBuilder (the SDK is not
 * served here): builds the Intent of the stand-in chat screen, MQConversationActivity.
 */
package com.meiqia.meiqiasdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.io.File;

public class MQIntentBuilder {

    private final Context context;
    private final Intent intent;

    public MQIntentBuilder(Context context) {
        this.context = context;
        this.intent = new Intent(context, MQConversationActivity.class);
    }

    public MQIntentBuilder setCustomizedId(String id) {
        intent.putExtra(MQConversationActivity.CUSTOMIZED_ID, id);
        return this;
    }

    public MQIntentBuilder setScheduledAgent(String agentId) {
        intent.putExtra(MQConversationActivity.AGENT_ID, agentId);
        return this;
    }

    public MQIntentBuilder setPreSendTextMessage(String text) {
        intent.putExtra(MQConversationActivity.PRE_SEND_TEXT, text);
        return this;
    }

    public MQIntentBuilder setPreSendImageMessage(File image) {
        intent.putExtra(MQConversationActivity.PRE_SEND_IMAGE_PATH, image.getAbsolutePath());
        return this;
    }

    public Intent build() {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MQConversationActivity.APP_KEY, MQConfig.appKey);
        return intent;
    }
}
