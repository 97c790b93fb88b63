/*
 * Registers an account in three requests to one endpoint: send an SMS code, check the code, then
 * create the account with the CertificateID the check returns. This activity is the callback for
 * all three, and the int tag tells onResult which step answered. phone and password are saved when
 * a step starts and reused by the next step. The code button stays disabled while a send is
 * pending, then counts down 60 seconds through the handler.
 */
package com.telvoto.telvoto.merchant.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.account.bean.CertificateDto;
import com.telvoto.telvoto.merchant.account.bean.HttpResult;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.ui.InputValidator;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;

import java.util.Random;

import lib.android.net.http.HttpClient;
import lib.json.util.JsonParser;

/** New account: phone, SMS code and password; RESULT_OK once the account exists. */
public class RegisterActivity extends NavigationBarActivity implements HttpClient.Callback {
	private static final String URL = "https://api.shop.example/Router/Rest/Post";
	/**
	 * Tags passed to post and handed back to onResult so it can tell the three steps apart.
	 */
	private static final int SEND_CODE = 1, CHECK_CODE = 2, REGISTER = 3;
	private EditText phoneEdit, codeEdit, passwordEdit;
	private TextView codeButton;
	private final Handler handler = new Handler();
	/**
	 * Seconds left before another code may be requested; dropping below zero ends the countdown.
	 */
	private int countdown;
	private String phone, password;

	private final Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// Example: countdown 60 posted at once shows 59, then one tick a second down to 0; the
			// next run makes it -1, re-enables the button and stops posting.
			boolean done = --countdown < 0;
			codeButton.setEnabled(done);
			codeButton.setText(done ? getString(R.string.account_retrieve_verifycode)
					: String.format(getString(R.string.account_get_verifycode_later), countdown));
			if (!done) handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_register);
		setTitle("注册");
		getNavigationBar().getRightButton().setVisibility(View.GONE);
		phoneEdit = (EditText) findViewById(R.id.account_register_edt_phone);
		codeEdit = (EditText) findViewById(R.id.account_register_edt_verifycode);
		passwordEdit = (EditText) findViewById(R.id.account_register_edt_password);
		codeButton = (TextView) findViewById(R.id.account_register_txt_getVerifycode);
	}

	public void getVerifyCode(View v) {
		phone = phoneEdit.getText().toString().trim();
		if (!InputValidator.isPhoneNumber(phone)) {
			ToastHelper.show(this, "手机号码非法");
			return;
		}
		// Disabled before the request so repeated taps send no second code; onResult re-enables it
		// on failure.
		codeButton.setEnabled(false);
		HttpClient.getInstance().post(URL, AccountParams.verifyCodeParams(phone, AccountParams.CODE_REGISTER), this, SEND_CODE);
		showProgressDialog(false);
	}

	/**
	 * Checks run in order and only the first failure is shown; passing all of them only starts the
	 * code check, and the account is created later in onResult.
	 */
	public void doRegister(View v) {
		phone = phoneEdit.getText().toString().trim();
		password = passwordEdit.getText().toString();
		if (!InputValidator.isPhoneNumber(phone)) {
			ToastHelper.show(this, "手机号码非法");
		} else if (codeEdit.getText().toString().trim().isEmpty()) {
			ToastHelper.show(this, "验证码不能为空");
		} else if (password.length() < 6 || password.length() > 16) {
			ToastHelper.show(this, "请输入6-16位密码");
		} else if (InputValidator.getPasswordStrength(password) == 0) {
			ToastHelper.show(this, "密码必须同时包含数字和字母");
		} else {
			HttpClient.getInstance().post(URL, AccountParams.checkVerifyCodeParams(phone, codeEdit.getText().toString().trim()), this, CHECK_CODE);
			showProgressDialog(false);
		}
	}

	@Override
	public void onResult(boolean success, String body, int tag) {
		dismissProgressDialog();
		// A failed request leaves result null, which takes the error branch below.
		HttpResult result = success ? JsonParser.parse(body, CertificateDto.class) : null;
		// Every step is parsed as CertificateDto, but only the CHECK_CODE answer's CertificateID
		// is read.
		if (result == null || !result.IsSuccess || result.IsError) {
			ToastHelper.show(this, result != null && result.ErrMsg != null ? result.ErrMsg : "网络异常，请稍后重试");
			// Only the send step disabled the button, so only that step re-enables it.
			if (tag == SEND_CODE) codeButton.setEnabled(true);
		} else if (tag == SEND_CODE) {
			ToastHelper.show(this, "验证码已发送");
			countdown = 60;
			handler.post(countdownTask);
		} else if (tag == CHECK_CODE) {
			// A random number from 10000000 to 99999998 is digested and its first two hex
			// characters are kept.
			String versionSecret = SignatureHelper.digest("" + (10000000 + new Random().nextInt(89999999))).substring(0, 2);
			// Sends the phone and password saved in doRegister, so edits made while the check is
			// pending are not used.
			HttpClient.getInstance().post(URL, AccountParams.resetPasswordParams(phone, password, null, true,
					((CertificateDto) result).CertificateID, versionSecret), this, REGISTER);
			showProgressDialog(false);
		} else {
			ToastHelper.show(this, "注册成功");
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a running countdown so it no longer touches the views after the screen is gone.
		handler.removeCallbacks(countdownTask);
		super.onDestroy();
	}
}
