/*
 * Shows one MessageDto passed under the extra "param_content", filling in its title, content and
 * time. On every resume it clears the stored new-message preference and the unread flag held by
 * MessageManager.
 */
package com.telvoto.telvoto.merchant.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.constant.PrefKeys;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;

import lib.android.util.PreferenceHelper;

public class MessageDetailActivity extends NavigationBarActivity
{
    TextView contentView;
    TextView timeView;
    TextView titleView;

    private void createRootLayout()
    {
        // An empty title or content gets placeholder text. A missing extra shows an error toast
        // and closes the screen.
        MessageDto messageDto = getIntent().getParcelableExtra("param_content");
        if (messageDto != null) {
            this.titleView.setText(TextUtils.isEmpty(messageDto.title) ? "无标题" : messageDto.title);
            this.contentView.setText(TextUtils.isEmpty(messageDto.message) ? "内容为空" : messageDto.message);
            this.timeView.setText(messageDto.getFormattedTime());

        }else {
            ToastHelper.show(this, R.string.error_app);
            finish();
        }
    }


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        setTitle(R.string.more_notification_center);
        this.contentView = ((TextView)findViewById(R.id.message_detail_txt_content));
        this.timeView = ((TextView)findViewById(R.id.message_detail_txt_time));
        this.titleView = ((TextView)findViewById(R.id.message_detail_txt_title));
        // Runs after the three views are found, since it writes into them.
        createRootLayout();
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes createRootLayout read the newly delivered message when this activity
        // instance is reused.
        setIntent(intent);
        createRootLayout();
    }

    protected void onResume()
    {
        super.onResume();
        PreferenceHelper.putBoolean(PrefKeys.KEY_HAS_NEW_MESSAGE, false);
        MessageManager.getInstance().setHasUnread(false);
    }
}
