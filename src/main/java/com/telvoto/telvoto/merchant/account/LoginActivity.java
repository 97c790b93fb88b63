/*
 * Runs a chained, three-request login for the phone-and-password screen. doLogin validates the
 * phone, the password, the captcha when it is shown, and connectivity. It then posts an
 * initialization request and opens a progress dialog. onResult tells the replies apart by request
 * code: the init reply's Offset builds the login request, and a good login stores the user and the
 * encrypted credentials, then asks for permissions. A valid permission either opens targetActivity
 * or returns RESULT_OK to the caller. The phone and password fields, captured in doLogin, carry
 * the input across these asynchronous steps.
 */
package com.telvoto.telvoto.merchant.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.common.dialog.MessageDialog;
import com.telvoto.telvoto.merchant.common.ui.CaptchaGenerator;
import com.telvoto.telvoto.merchant.common.ui.InputValidator;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.account.bean.UserInfoDto;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.beans.MerchantPermissionBean;

import lib.android.net.http.HttpClient;
import lib.android.log.Logger;
import lib.android.util.NetworkUtils;
import lib.android.util.PreferenceUtils;
import lib.common.crypto.CryptoUtils;
import lib.json.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录界面
 */
public class LoginActivity extends NavigationBarActivity implements View.OnClickListener, HttpClient.Callback {
    /**
     * 登录成功后需要跳转的目标页面
     */
    private static Class targetActivity;
    /**
     * Each code is handed to HttpClient.post and comes back in onResult to show which step
     * answered, so the three values must stay distinct from one another.
     */
    public final int loginRequestCode = 16;
    public final int initLogRequestCode = 17;
    public final int permissionRequestCode = 18;
    /**
     * Used only with startActivityForResult and checked again in onActivityResult. It is not an
     * HTTP step.
     */
    private final int retrieveRequestCode = 35;
    //登录页元素
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText verifyCodeEdit;
    private ImageView verifyCodeImage;
    private Button loginButton;
    private CaptchaGenerator captchaGenerator;
    /**
     * Set in doLogin just before the init request and read later in onResult to build the login
     * request and to save credentials. They hold the trimmed phone and the untrimmed password.
     */
    private String phone;
    private String password;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both checks run silently (false), so typing never raises toasts or the weak-password
            // dialog. With false, validatePassword also skips the strength check.
            boolean enable = validatePhone(false) && validatePassword(false);
            setLoginEnabled(enable);
        }
    };

    private void showMessage(String message) {
        ToastHelper.show(this, message);
    }

    /**
     * Only swaps the background drawable. The button is never disabled, so clicks still reach
     * doLogin, which validates again.
     */
    private void setLoginEnabled(boolean enable) {
        loginButton.setBackgroundResource(enable ? R.drawable.common_btn_enable : R.drawable.common_btn_disable);
        if (enable) showMessage(null);
    }

    /**
     * Empty input fails at once. Otherwise the trimmed text must pass
     * InputValidator.isPhoneNumber. Messages appear only when showMessage is true.
     */
    private boolean validatePhone(boolean showMessage) {
        boolean res = false;
        if (TextUtils.isEmpty(phoneEdit.getText())) {
            if (showMessage) showMessage("手机号码不能为空");
        } else {
            String phone = phoneEdit.getText().toString().trim();
            res = InputValidator.isPhoneNumber(phone);
            if (showMessage && !res) {
                showMessage("手机号码非法");
            }
        }
        return res;
    }

    /**
     * Length is checked on the untrimmed text, with 6 to 16 inclusive: 5 characters fail, 16 pass,
     * 17 fail. The strength check runs only when showMessage is true. A strength of 0 shows a
     * dialog and returns false, so doLogin stops. Any other value passes.
     */
    private boolean validatePassword(boolean showMessage) {
        boolean res = false;
        if (TextUtils.isEmpty(passwordEdit.getText())) {
            if (showMessage) showMessage("密码不能为空");
        } else {
            String password = passwordEdit.getText().toString();
            if (password.length() < 6 || password.length() > 16) {
                if (showMessage) showMessage("请输入6-16位密码");
            } else {
                if (showMessage) {
                    int flag = InputValidator.getPasswordStrength(password);
                    if (flag == 0) {
                        // The negative button clears the password and refocuses it. The positive
                        // button opens the retrieve-password screen titled for setting a new
                        // password.
                        MessageDialog alert = new MessageDialog(getActivity());
                        alert.setTitle(R.string.appupgrade_text_hint_title);
                        alert.setMessage("尊敬的用户你好，用户密码必须至少同时包含数" +
                                "字和字母，由于你的密码过于简单，请立即修改你的登录密码！");
                        alert.setNegativeButton("重新输入", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                passwordEdit.setText("");
                                passwordEdit.requestFocus();
                            }
                        });
                        alert.setPositiveButton("立即修改", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openRetrievePassword(passwordEdit, "设置新密码");
                            }
                        });
                        alert.show();

                    } else {
                        res = true;
                    }
                } else {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Starts RetrievePwdActivity for a result with the given title extra. Its account and password
     * come back through onActivityResult.
     */
    public void openRetrievePassword(View v, String title) {
        Intent pwdIntent = new Intent(this, RetrievePwdActivity.class);
        pwdIntent.putExtra("title", title);
        startActivityForResult(pwdIntent, retrieveRequestCode);
    }

    @Override
    public void onResult(boolean success, String body, int requestCode) {
        Logger.log("字符串%s", body);

        // The success flag is not consulted here. A body that fails to parse, or one without
        // Offset, lands in the catch, which closes the dialog and ends the flow.
        if (requestCode == initLogRequestCode) {
            //登录第一步
            try {
                JSONObject jo = new JSONObject(body);
                String offset = jo.getString("Offset");
                // Combines the server Offset with the phone and password captured in doLogin. The
                // progress dialog stays open into the next step.
                String param = AccountParams.loginParams(phone, password, offset);
                HttpClient.getInstance().post("https://api.merchant.example/Router/Rest/SecretPost", param, this, loginRequestCode);
            } catch (JSONException e) {
                e.printStackTrace();
                dismissProgressDialog();
                showMessage("登录出错");
            }
        } else if (requestCode == loginRequestCode) {
            //登陆完成
            if (success) {
                //登录成功，保存用户帐号和密码;
                UserInfoDto userInfo = JsonUtils.fromJson(body, UserInfoDto.class);
                // Counts as a failure when parsing gives null, IsSuccess is false, or IsError is
                // true. The message then falls back in order: ErrMsg, Message, DetailError, then
                // the default text.
                if (userInfo == null || !userInfo.IsSuccess || userInfo.IsError) {
                    String message = "登录失败";
                    //登录失败;
                    dismissProgressDialog();
                    if (userInfo != null) {
                        message = userInfo.ErrMsg != null ? userInfo.ErrMsg :
                                userInfo.Message != null ? userInfo.Message :
                                        userInfo.DetailError != null ? userInfo.DetailError :
                                                "登录失败";
                    }
                    // An ErrCode of "401" always gets the fixed wrong-phone-or-password text,
                    // whatever the server sent.
                    if (userInfo != null && userInfo.ErrCode != null && userInfo.ErrCode.equals("401")) {
                        //手机号或密码错误
                        showMessage("手机号或密码错误，请重新输入！");
                    } else {
                        //其他登录失败的原因;;
                        showMessage(message);
                    }
                    //清除用户帐号和密码
                    PreferenceUtils.remove("syrazo_act");
                    // Clearing both stored values on any login failure stops onCreate from
                    // prefilling them next time.
                    PreferenceUtils.remove("syrazo_pd");
                } else {
                    // Saves under the same keys and key string that onCreate decrypts. The
                    // permission request reuses the returned Account and sooId, and the progress
                    // dialog stays up until that reply.
                    AmpsApplication.setCurrentUser(userInfo);
                    PreferenceUtils.putEncrypted("YOUR_KEY", "syrazo_act", phone);
                    PreferenceUtils.putEncrypted("YOUR_KEY", "syrazo_pd", password);
                    //获得用户的权限
                    HttpClient.getInstance().post("https://api.merchant.example/Router/Rest/SecretPost",
                            ApiParams.permissionParams(userInfo.Account, userInfo.sooId),
                            this,
                            permissionRequestCode);
                }
            } else {
                //登陆失败;
                dismissProgressDialog();
                showMessage("登录出错");
            }
        } else if (requestCode == permissionRequestCode) {
            //获得用户权限完成;
            dismissProgressDialog();
            try {
                JSONObject jsonObject = new JSONObject(body);
                // A server error only shows ErrMsg. Unlike the invalid-permission branch, it
                // leaves the stored credentials in place.
                if (jsonObject.getBoolean("IsError")) {
                    Toast.makeText(getActivity(), jsonObject.getString("ErrMsg"), Toast.LENGTH_SHORT).show();
                } else {
                    String data = jsonObject.getString("Data");
                    // Data is itself a JSON string and is parsed a second time with Gson.
                    MerchantPermissionBean permission = new Gson().fromJson(data, MerchantPermissionBean.class);
                    if (permission.isValid()) {
                        //获取用户权限成功，保存该权限；
                        AmpsApplication.setPermission(permission);
                        //跳转到目标界面
                        if (targetActivity != null) {
                            Intent intent = new Intent(this, targetActivity);
                            startActivity(intent);
                        } else {
                            setResult(RESULT_OK);
                            showMessage("登录成功");
                        }
                        finish();
                    } else {
                        // An invalid permission keeps the screen open and removes the stored
                        // credentials.
                        Toast.makeText(getActivity(), "该账号未通过商家认证", Toast.LENGTH_SHORT).show();
                        PreferenceUtils.remove("syrazo_act");
                        PreferenceUtils.remove("syrazo_pd");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showMessage("登录出错");
            }
        }
    }

    /**
     * 登录
     * （1）手机号非空
     * （2）手机号合法性
     * （3）密码非空
     * （4）密码合法性（6-16位字符）
     * （5）验证码显示时，校验验证码
     * （6）网络判断
     * （7）发送登录请求
     *
     * @param v loginBtn
     */

    public void doLogin(View v) {
        // Checks run in order: phone, then password (which may show the strength dialog), then
        // captcha, then network. Focus moves to the first field that fails.
        if (!validatePhone(true)) {
            phoneEdit.requestFocus();
        } else if (!validatePassword(true)) {
            passwordEdit.requestFocus();
        } else {
            phone = phoneEdit.getText().toString().trim();
            password = passwordEdit.getText().toString();
            // The captcha is checked only while its field is visible. The comparison with
            // captchaGenerator.getCode() is case-insensitive on trimmed input, so " ab12 " matches
            // "AB12".
            if (verifyCodeEdit.isShown()) {
                //显示验证码，判断输入的验证码是否合法
                if (TextUtils.isEmpty(verifyCodeEdit.getText())) {
                    showMessage("验证码不能为空");
                    return;
                } else if (!verifyCodeEdit.getText().toString().trim().equalsIgnoreCase(captchaGenerator.getCode())) {
                    //验证码输入错误
                    showMessage("验证码输入错误");
                    verifyCodeEdit.setText(null);
                    verifyCodeEdit.requestFocus();
                    // A new bitmap replaces the code after a wrong entry, so the old one cannot be
                    // tried again.
                    verifyCodeImage.setImageBitmap(captchaGenerator.createBitmap());//刷新验证码
                    return;
                }
            }
            //网络判断
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showMessage("网络异常，请检查网络后重试~");
            } else {
                //网络连接正常，准备登录
                String param = AccountParams.initializeLogParams(phone);
                // Starts step one. The reply arrives in onResult under initLogRequestCode.
                HttpClient.getInstance().post("https://api.merchant.example/Router/Rest/InitializeLog", param, this, initLogRequestCode);
                showProgressDialog(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK from the retrieve screen. Filling the fields fires textWatcher,
        // and doLogin then runs the full validation again, including the strength dialog.
        if (resultCode == RESULT_OK && requestCode == retrieveRequestCode) {
            String account = data.getStringExtra("account");
            String password = data.getStringExtra("password");
            phoneEdit.setText(account);
            passwordEdit.setText(password);
            doLogin(loginButton);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the captcha image draws a new code.
            case R.id.account_login_img_verifycode:
                verifyCodeImage.setImageBitmap(captchaGenerator.createBitmap());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        setTitle("登录");//设置标题文字
        getNavigationBar().getRightButton().setVisibility(View.GONE);
        //用户输入控件
        phoneEdit = (EditText) findViewById(R.id.account_login_edt_phone);
        passwordEdit = (EditText) findViewById(R.id.account_login_edt_password);
        verifyCodeEdit = (EditText) findViewById(R.id.account_login_edt_verifycode);
        verifyCodeImage = (ImageView) findViewById(R.id.account_login_img_verifycode);
        loginButton = (Button) findViewById(R.id.account_login_btn_login);
        captchaGenerator = new CaptchaGenerator();
        // Used only by captchaRefresher to re-post itself.
        handler = new Handler();
        //设置监听器
        verifyCodeImage.setOnClickListener(this);//设置点击刷新验证码图片
        // One watcher serves both fields, because the button state depends on both.
        phoneEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        //显示保存的手机号和密码
        phoneEdit.setText(CryptoUtils.decrypt(PreferenceUtils.getString("syrazo_act", null), "YOUR_KEY"));
        passwordEdit.setText(CryptoUtils.decrypt(PreferenceUtils.getString("syrazo_pd", null), "YOUR_KEY"));
        //设置找回密码按钮的点击操作
        findViewById(R.id.account_login_txt_retrievepwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRetrievePassword(v, "找回密码");
            }
        });
        //网络判断
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessage("网络异常，请保持网络连接正常~");
        }
    }

    @Override
    protected void onDestroy() {
        // targetActivity is static, so it is cleared here to keep it from carrying over to a later
        // login screen.
        targetActivity = null;
        super.onDestroy();
    }

    private Handler handler;
    // 验证码图片尺寸可用后再生成验证码，否则50ms后重试
    Runnable captchaRefresher = new Runnable() {
        @Override
        public void run() {
            if (verifyCodeImage.getHeight() > 0 && verifyCodeImage.getWidth() > 0) {
                captchaGenerator.setSize(verifyCodeImage.getWidth(), verifyCodeImage.getHeight());
                verifyCodeImage.setImageBitmap(captchaGenerator.createBitmap());
            } else {
                handler.postDelayed(this, 50);
            }
        }
    };
}
