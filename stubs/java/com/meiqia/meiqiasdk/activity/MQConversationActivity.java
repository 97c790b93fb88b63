/*
 * A stand-in for the Meiqia chat SDK's chat screen (the SDK is not served here): shows who the chat
 * is with and the message or image sent on opening; without MQConfig.init it says the service is
 * not ready.
 */
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MQConversationActivity extends Activity {

    public static final String CUSTOMIZED_ID = "customizedId";
    public static final String AGENT_ID = "scheduledAgent";
    public static final String PRE_SEND_TEXT = "preSendText";
    public static final String PRE_SEND_IMAGE_PATH = "preSendImagePath";
    public static final String APP_KEY = "appKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("在线客服");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (getIntent().getStringExtra(APP_KEY) == null) {
            addLine(root, "客服未初始化");
        } else {
            addLine(root, "客服：" + getIntent().getStringExtra(AGENT_ID));
            addLine(root, "用户：" + getIntent().getStringExtra(CUSTOMIZED_ID));
            if (getIntent().hasExtra(PRE_SEND_TEXT)) addLine(root, "我：" + getIntent().getStringExtra(PRE_SEND_TEXT));
            if (getIntent().hasExtra(PRE_SEND_IMAGE_PATH)) addLine(root, "我：[图片] " + getIntent().getStringExtra(PRE_SEND_IMAGE_PATH));
        }
        setContentView(root);
    }

    private void addLine(LinearLayout root, String text) {
        TextView line = new TextView(this);
        line.setPadding(24, 16, 24, 16);
        line.setText(text);
        root.addView(line);
    }
}
