/*
 * Lets a logged-in merchant send feedback text. A counter shows the current length out of 500 as
 * the text changes. doFeedbackSubmit rejects text shorter than 10 characters after trimming,
 * otherwise it sends the text to the server. The result is shown as a toast, and the screen closes
 * on success. When not logged in, onCreate finishes before any layout is set.
 */
package com.telvoto.telvoto.merchant.more;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;

/**
 * 设置 - 帮助于反馈 - 反馈
 *
 */
public class FeedbackActivity extends NavigationBarActivity implements TextWatcher, HttpRequester.RequestCallback {

    private EditText contentEdit;
    private TextView countText;

    @Override
    public void onResult(boolean success, String errorMessage, JsonResult result, int requestCode) {
        // On failure the server's error message is shown and the screen stays open, so the text
        // can be sent again.
        ToastHelper.show(this, success ? "提交反馈成功" : errorMessage);
        if (success) {
            finish();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Counts the whole edit text on each change; the "/500" is display only and nothing here
        // blocks longer input.
        int currentLength = contentEdit.getText().toString().length();
        countText.setText(currentLength + "/500");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void doFeedbackSubmit(View view) {
        String content = contentEdit.getText().toString();
        // Trimming stops spaces from counting: "   abc   " counts 3 and is rejected. The untrimmed
        // content is what gets sent.
        if (content.trim().length() < 10) {
            ToastHelper.show(this,"请至少输入10个字符~");
            return;
        }
        String merchantId = AmpsApplication.getMerchantId();
        // A new requester is made on each tap, and nothing here blocks a second submit while one
        // is pending.
        HttpRequester requester = new HttpRequester(this);
        requester.request(ApiParams.feedback(merchantId, content), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return after finish skips setContentView, so the view fields stay null on this path.
        if (!AmpsApplication.isLoggedIn()){
            ToastHelper.show(FeedbackActivity.this,"未获取商家信息");
            finish();
            return;
        }
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.more_help_and_feedback);

        contentEdit = (EditText) findViewById(R.id.feedback_edt_content);
        countText = (TextView) findViewById(R.id.feedback_txt_count);
        contentEdit.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
