/*
 * Drives a password-reset screen in three network steps. First it requests a verification code for
 * a phone number. Then it checks the entered code to get a certificate ID, and finally it posts
 * the reset with that certificate. All requests share one callback, which dismisses the progress
 * dialog and routes each result by request code to its handler. A successful code check starts the
 * reset call itself. A handler-driven countdown keeps the get-code view disabled for about a
 * minute after a code is sent. Text watchers repaint the submit button and the get-code view as
 * fields change, and on success the account and new password go back to the caller as the activity
 * result.
 */
package com.telvoto.telvoto.merchant.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.account.bean.CertificateDto;
import com.telvoto.telvoto.merchant.account.bean.HttpResult;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.ui.InputValidator;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;

import java.util.Random;
import java.util.TreeMap;

import lib.android.log.Logger;
import lib.android.net.http.HttpClient;
import lib.android.util.NetworkUtils;
import lib.json.util.JsonParser;

public class RetrievePwdActivity extends NavigationBarActivity {

    /**
     * Request codes are compile-time constants, so the callback can use them as switch labels;
     * each value must stay distinct or a response would be routed to the wrong handler.
     */
    private final int verifyCodeRequestCode = 115;
    private final int checkCodeRequestCode = 117;
    private final int resetRequestCode = 116;
    // 控件
    EditText phoneEdit;
    EditText passwordEdit;
    EditText verifyCodeEdit;
    TextView getVerifyCodeView;
    Button retrievePwdButton;
    TextView pwdStrengthView;
    // 变量
    int countdownSeconds = 60;
    HttpClient requestManager;
    /**
     * Created in onCreate on the main thread, so countdown ticks run on the main looper and may
     * touch views directly.
     */
    private Handler handler;
    /**
     * Snapshot of the trimmed phone number and the raw password taken at submit time; the reset
     * request and the returned result use these rather than the live fields.
     */
    String account,password;
    private TextView tipView;
    /**
     * 点击响应
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes the get-code view to requestVerifyCode and the submit button to
            // verifyAndSubmit; clicks on other views are ignored.
            switch (v.getId()) {
                case R.id.account_retrievepwd_txt_getVerifycode:
                    requestVerifyCode();
                    break;
                case R.id.account_retrievepwd_btn_retrievepwd:
                    verifyAndSubmit();
                    break;
            }
        }
    };

    /**
     * 表单变化监听Controller
     */
    private TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 手机号、密码和验证码均有效时激活提交按钮
            boolean enable = isPhoneValid(false) && isPasswordValid(false) && isVerifyCodeFilled(false);
            // The checks run with showDialog false, so typing raises no toasts, though
            // isPasswordValid still repaints the strength label on each change; the result only
            // changes the button background, not its enabled state.
            updateSubmitButton(enable);
        }
    };

    /**
     * 手机号变化监听Controller
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Refreshes the get-code view only while no countdown is running, so edits to the
            // phone number cannot recolour it mid-countdown.
            if (countdownSeconds == 60) updateVerifyButton();
        }
    };
    private void showToast(String info) {
        ToastHelper.show(this,info);
    }

    /**
     * 倒计时task
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the remaining seconds and reschedules itself one second later; from
            // 60 the label runs down to 0 over 61 ticks, and the next tick finds -1, restores the
            // default label, resets the counter to 60 and lets updateVerifyButton re-enable the
            // view.
            if (countdownSeconds < 0) {
                getVerifyCodeView.setText(R.string.account_retrieve_verifycode);
                countdownSeconds = 60;
                updateVerifyButton();
            }
            else {
                getVerifyCodeView.setText(String.format(getString(R.string.account_get_verifycode_later), countdownSeconds));
                getVerifyCodeView.setTextColor(getResources().getColor(R.color.verifycode_disable));
                --countdownSeconds;
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 网络请求回调Controller
     */
    private HttpClient.Callback requestCallback = new HttpClient.Callback() {
        @Override
        public void onResult(boolean success, String message, int requestCode) {
            // The dialog is dismissed before routing, for every result including unknown request
            // codes, which match no case and are otherwise ignored.
            dismissProgressDialog();
            switch (requestCode) {
                case verifyCodeRequestCode:
                    onVerifyCodeSent(success, message);
                    break;
                case checkCodeRequestCode:
                    onVerifyCodeChecked(success, message);
                    break;
                case resetRequestCode:
                    onPasswordReset(success, message);
                    break;
            }
        }
    };

    private void submitPasswordReset(String certificateId) {
        Random random = new Random();
        // 随机八位数，取其摘要的前两位
        int randomSeed = 10000000 + random.nextInt(89999999);
        // nextInt(89999999) yields 0..89999998, so the seed lies in 10000000..99999998; it is
        // digested as a decimal string, e.g. "12345678", and only the first two characters of the
        // digest are sent.
        String versionSecret = SignatureHelper.digest("" + randomSeed).substring(0, 2);
        // Uses the account and password captured in verifyAndSubmit plus the certificate from the
        // code check, so this must run only after that check succeeds.
        TreeMap<String, String> params = AccountParams.resetPasswordParams(account, password, null,false, certificateId, versionSecret);
        requestManager.post("https://api.shop.example/Router/Rest/Post", params, requestCallback, resetRequestCode);
        showProgressDialog(false);
    }

    /**
     * 处理发送验证码结果
     */
    private void onVerifyCodeSent(boolean success, String response) {
        if (success) {
            HttpResult result = JsonParser.parse(response, HttpResult.class);
            if (result != null) {
                Logger.log("%s,%s,%s",result,result.IsError,result.IsSuccess);
            }


            // Success needs a parsed body with IsSuccess true and IsError false; a failed parse or
            // either flag off counts as failure.
            if (result!=null && result.IsSuccess&&!result.IsError) {
                showToast("验证码已发送");

                // 启动倒计时
                handler.post(countdownTask);
            }
            else {
                // Takes the first non-null of ErrMsg, Message and DetailError, and uses the
                // generic text only when all are null or the body did not parse.
                String info = result != null ? (result.ErrMsg != null ? result.ErrMsg : (result.Message != null ? result.Message
                        : result.DetailError != null ? result.DetailError : "验证码发送失败"))
                        : "验证码发送失败";
                showToast(info);
                // Restores the label and re-enables the view, which was disabled when the request
                // went out, so the user can ask again.
                resetCountdown();
            }
        } else {
            String info = "验证码发送失败";
            // A transport failure that mentions an unknown host is reported as a network problem
            // instead of a send failure.
            if (response.contains("UnknownHostException")) {
                info = "您的网络不太顺畅哦~";
            }
            showToast(info);
            resetCountdown();
        }
    }

    private void updateSubmitButton(boolean enable) {
        // Only swaps the background drawable; the button stays clickable either way, and
        // verifyAndSubmit re-checks every field with toasts.
        retrievePwdButton.setBackgroundResource(enable ? R.drawable.common_btn_enable
                : R.drawable.common_btn_disable);
        if (enable) {
            showToast(null);
        }
    }

    private void onVerifyCodeChecked(boolean success, String response) {
        if (success) {
            CertificateDto result = JsonParser.parse(response, CertificateDto.class);
            // The certificate ID from a successful check goes straight into the reset request,
            // chaining the second call onto this response.
            if (result!=null&&result.IsSuccess&&!result.IsError) {
                submitPasswordReset(result.CertificateID);
            }
            else {
                // Same fallback order as for the code request: ErrMsg, Message, DetailError, then
                // the generic text.
                String info = result != null ? (result.ErrMsg != null ? result.ErrMsg : (result.Message != null ? result.Message : (result.DetailError != null ? result.DetailError : "检查验证码失败")))
                        : "检查验证码失败";
                showToast(info);
            }
        } else {
            String info = "检查验证码失败";
            if (response.contains("UnknownHostException")) {
                info = "您的网络不太顺畅哦~";
            }
            showToast(info);
        }
    }

    private void onPasswordReset(boolean success, String response) {
        if (success) {
            HttpResult result = JsonParser.parse(response, HttpResult.class);
            if (result!=null && result.IsSuccess&&!result.IsError) {
                // The success toast reuses the title extra that also labels the screen.
                showToast(getIntent().getStringExtra("title")+"成功");
                Intent data = new Intent();
                data.putExtra("account", account);
                data.putExtra("password", password);
                // The caller receives the trimmed account and the new password as extras together
                // with RESULT_OK.
                setResult(RESULT_OK, data);
                finish();
            }
            else {
                // Same ErrMsg, Message, DetailError fallback as the other handlers.
                String info = result != null ? (result.ErrMsg != null ? result.ErrMsg : (result.Message != null ? result.Message : (result.DetailError != null ? result.DetailError : "找回密码失败")))
                        : "找回密码失败";
                showToast(info);
            }
        } else {
            showToast("找回密码失败");
        }
    }

    /**
     * 判断手机号是否合法
     */
    private boolean isPhoneValid(boolean showDialog) {
        boolean valid = true;
        // Empty text fails before the format check; the format check uses the trimmed text, so
        // surrounding spaces are tolerated.
        if (TextUtils.isEmpty(phoneEdit.getText())) {
            valid = false;
            if (showDialog) showToast("手机号码不能为空");
        } else if (!InputValidator.isPhoneNumber(phoneEdit.getText().toString().trim())) {
            valid = false;
            if (showDialog) showToast("手机号码非法");
        }
        return valid;
    }

    /**
     * 判断密码是合法
     */
    private boolean isPasswordValid(boolean showDialog) {
        boolean valid = true;
        if (TextUtils.isEmpty(passwordEdit.getText())) {
            valid = false;
            if (showDialog) showToast("密码不能为空");
        } else {
            String password = passwordEdit.getText().toString();
            // 密码强度提示
            if (!TextUtils.isEmpty(password)) {
                // Strength 0 makes the password invalid; 1 and 2 pass with a medium or high label,
                // and any other value leaves the label unchanged and the password valid.
                switch (InputValidator.getPasswordStrength(password)) {
                    case 0:
                        pwdStrengthView.setText("低");
                        pwdStrengthView.setTextColor(Color.parseColor("#FF1C1C"));
                        if (showDialog) showToast("密码过于简单！");
                        valid = false;
                        break;
                    case 1:
                        pwdStrengthView.setText("中");
                        pwdStrengthView.setTextColor(Color.parseColor("#FFB000"));
                        break;
                    case 2:
                        pwdStrengthView.setText("高");
                        pwdStrengthView.setTextColor(Color.parseColor("#88C246"));
                        break;
                }
            }
        }
        return valid;
    }

    private boolean isVerifyCodeFilled(boolean showDialog) {
        boolean valid = true;
        // Only checks that something was entered; the code itself is judged by the server in the
        // check request.
        if (TextUtils.isEmpty(verifyCodeEdit.getText())) {
            valid = false;
            if (showDialog) showToast("验证码不能为空");
        }
        return valid;
    }

    /**
     * 初始化控件
     */
    private void createRootLayout() {
        pwdStrengthView = (TextView) findViewById(R.id.account_retrievepwd_txt_pwdstrength);
        phoneEdit = (EditText) findViewById(R.id.account_retrievepwd_edt_phone);
        passwordEdit = (EditText) findViewById(R.id.account_retrievepwd_edt_password);
        verifyCodeEdit = (EditText) findViewById(R.id.account_retrievepwd_edt_verifycode);
        getVerifyCodeView = (TextView) findViewById(R.id.account_retrievepwd_txt_getVerifycode);
        retrievePwdButton = (Button) findViewById(R.id.account_retrievepwd_btn_retrievepwd);
        tipView = (TextView) findViewById(R.id.account_retrievepwd_txt_tip);
    }

    /**
     * The phone field carries both watchers, so a phone edit updates the get-code view and the
     * submit background. This must run after createRootLayout, or the view fields are still null.
     */
    private void bindListeners() {
        getVerifyCodeView.setOnClickListener(clickListener);
        retrievePwdButton.setOnClickListener(clickListener);
        phoneEdit.addTextChangedListener(phoneWatcher);
        phoneEdit.addTextChangedListener(formWatcher);
        passwordEdit.addTextChangedListener(formWatcher);
        verifyCodeEdit.addTextChangedListener(formWatcher);
    }

    /**
     * This never disables the view. It only re-enables it when the trimmed phone number passes
     * validation; otherwise it is painted in the disabled colour.
     */
    private void updateVerifyButton() {
        if (!InputValidator.isPhoneNumber(phoneEdit.getText().toString().trim())) {
            getVerifyCodeView.setTextColor(getResources().getColor(R.color.verifycode_disable));
        } else {
            getVerifyCodeView.setEnabled(true);
            getVerifyCodeView.setTextColor(getResources().getColor(R.color.verifycode_enable));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending countdown tick so it cannot touch the views after the activity is
        // destroyed.
        handler.removeCallbacks(countdownTask);
        super.onDestroy();
    }

    private void resetCountdown() {
        // Does nothing if the handler has not been created yet in onCreate.
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
            countdownSeconds = 60;
            getVerifyCodeView.setText("获取验证码");
            updateVerifyButton();
        }
    }

    /**
     * 获取验证码
     */
    private void requestVerifyCode() {
        // Clicks are ignored while the view is disabled, that is, from sending a request until the
        // countdown ends or a failure resets it.
        if (getVerifyCodeView.isEnabled()) {
            if (!isPhoneValid(true)) {
                phoneEdit.requestFocus();
            } else {
                TreeMap<String, String> params = AccountParams.verifyCodeParams(phoneEdit.getText().toString(), AccountParams.CODE_RESET);
                requestManager.post("https://api.shop.example/Router/Rest/Post", params, requestCallback, verifyCodeRequestCode);
                // Disabled as soon as the request is posted, so repeated taps cannot send a second
                // request before the result arrives.
                getVerifyCodeView.setEnabled(false);
                showProgressDialog(false);
            }
        }
    }

    private void verifyAndSubmit() {
        // Checks run in phone, password, code order and stop at the first failure, toasting its
        // reason and focusing that field.
        if (!isPhoneValid(true)) {
            phoneEdit.requestFocus();
        } else if (!isPasswordValid(true)) {
            passwordEdit.requestFocus();
        } else if (!isVerifyCodeFilled(true)) {
            verifyCodeEdit.requestFocus();
        } else {
            account = phoneEdit.getText().toString().trim();
            password = passwordEdit.getText().toString();

            // The code is checked first, and the reset is posted only from onVerifyCodeChecked
            // once the check succeeds.
            TreeMap<String, String> params = AccountParams.checkVerifyCodeParams(account, verifyCodeEdit.getText().toString());
            requestManager.post("https://api.shop.example/Router/Rest/Post", params, requestCallback, checkCodeRequestCode);
            showProgressDialog(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_retrieve_pwd);
        setTitle(getIntent().getStringExtra("title"));
        // A title containing 设置 marks a set-password use, so only the button text changes to 完成;
        // the flow is otherwise the same.
        if(getIntent().getStringExtra("title").contains("设置")){
            Button btn= (Button) findViewById(R.id.account_retrievepwd_btn_retrievepwd);
            btn.setText("完成");
        }
        requestManager = HttpClient.getInstance();
        handler = new Handler();

        // A missing connection only raises a toast; the screen still opens, and requests are still
        // sent.
        if (!NetworkUtils.isConnected(this)) {
            showToast("网络异常，请保持网络连接正常~");
        }

        // Views must be looked up before bindListeners attaches listeners to them.
        createRootLayout();
        bindListeners();
    }

}
