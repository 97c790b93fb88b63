/*
 * Creates a sub-account for the current merchant in two steps: request a verification code for a
 * phone number, then submit name, phone and code. Both requests go through the shared HttpClient
 * to the same endpoint and come back through requestCallback, which tells them apart by request
 * code. A successful code request starts countdownTask, which locks the phone field and send
 * button for about a minute. A successful creation closes the screen.
 */
package com.telvoto.telvoto.merchant.more;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.account.AccountParams;
import com.telvoto.telvoto.merchant.account.bean.HttpResult;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.util.common.PhoneUtils;

import java.util.TreeMap;

import lib.android.net.http.HttpClient;
import lib.json.util.JsonParser;

public class SubMerchantCreatActivity extends NavigationBarActivity {
	/**
	 * Request codes passed with each post so requestCallback can tell a code-send answer from a
	 * create answer.
	 */
	private final int REQUEST_SEND_CODE = 115;
	private final int REQUEST_CREATE = 116;

	private EditText phoneInput;
	private EditText nameInput;
	private EditText codeInput;
	private TextView sendCodeButton;

	private Handler handler = new Handler();

	HttpClient httpClient;

	private void createRootLayout() {
		phoneInput = (EditText) findViewById(R.id.edt_phone);
		nameInput = (EditText) findViewById(R.id.edt_name);
		codeInput = (EditText) findViewById(R.id.edt_verificationCode);
		sendCodeButton = (TextView) findViewById(R.id.txt_verificationCode);
	}

	/**
	 * The phone number must be non-empty and pass PhoneUtils.isPhoneNumber before a code is
	 * requested; the progress dialog appears after the post is queued.
	 */
	private void sendVerificationCode() {
		String phone = phoneInput.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getActivity(), "手机号为空", Toast.LENGTH_SHORT).show();
			return;
		} else if (!PhoneUtils.isPhoneNumber(phone)) {
			Toast.makeText(getActivity(), "非法的手机号!", Toast.LENGTH_SHORT).show();
			return;
		}
		TreeMap<String, String> params = AccountParams.verificationCodeParams(
				phoneInput.getText().toString(), AmpsApplication.getMerchantId());
		httpClient.post("https://api.merchant-service.example/Router/Rest/Post", params,
				requestCallback, REQUEST_SEND_CODE);
		showProgressDialog(false);
	}

	/**
	 * Seconds left before a new code may be requested; countdownTask counts it down and resets it
	 * to 60 once it drops below zero, so the next send starts a full countdown.
	 */
	private int secondsLeft = 60;

	/**
	 * Each run shows the remaining seconds, decrements, reschedules itself one second later and
	 * keeps the phone field and send button locked. Starting at 60, runs show 60 down to 0, and
	 * the run that sees -1 restores the label and unlocks. The lock lasts about 61 seconds.
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			if (secondsLeft < 0) {
				sendCodeButton.setText("发送验证码");
				secondsLeft = 60;
				phoneInput.setEnabled(true);
				sendCodeButton.setClickable(true);
			} else {
				sendCodeButton.setText(secondsLeft + " 秒后可重发");
				secondsLeft--;
				handler.postDelayed(this, 1000);
				phoneInput.setEnabled(false);
				sendCodeButton.setClickable(false);
			}
		}
	};

	/**
	 * Dismisses the progress dialog first, then routes by request code. Only a code-send success
	 * starts the countdown, and only a create success finishes the activity.
	 */
	HttpClient.Callback requestCallback = new HttpClient.Callback() {
		@Override
		public void onResult(boolean isSuccess, String httpResponse, int requestCode) {
			dismissProgressDialog();
			switch (requestCode) {
			case REQUEST_SEND_CODE:
				if (isSuccess) {
					HttpResult result = JsonParser.parse(httpResponse,
							HttpResult.class);
					if (result.IsError)
						Toast.makeText(getActivity(), result.ErrMsg,
								Toast.LENGTH_SHORT).show();
					else {
						Toast.makeText(getActivity(), "验证码已发送",
								Toast.LENGTH_SHORT).show();
						handler.post(countdownTask);
					}
				} else {
					// A failure whose response text contains "UnknownHostException" is reported as
					// a network problem; any other failure gets the generic send-failed message.
					String message = httpResponse
							.contains("UnknownHostException") ? "您的网络不太顺畅哦~"
							: "验证码发送失败";
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case REQUEST_CREATE:
				if (isSuccess) {
					HttpResult result = JsonParser.parse(httpResponse,
							HttpResult.class);
					if (result.IsError)
						Toast.makeText(getActivity(), result.ErrMsg,
								Toast.LENGTH_SHORT).show();
					else {
						Toast.makeText(getActivity(), "成功创建子账号！",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} else
					Toast.makeText(getActivity(), "创建失败，请重新尝试",
							Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void createSubAccount() {
		String phone = phoneInput.getText().toString();
		String name = nameInput.getText().toString();
		String code = codeInput.getText().toString();
		// Same phone checks as sendVerificationCode, then a name of at least two characters and a
		// non-empty code are required before the create request is sent.
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getActivity(), "手机号为空", Toast.LENGTH_SHORT).show();
			return;
		} else if (!PhoneUtils.isPhoneNumber(phone)) {
			Toast.makeText(getActivity(), "非法的手机号!", Toast.LENGTH_SHORT).show();
			return;
		} else if (name.length() < 2) {
			Toast.makeText(getActivity(), "请输入合法的子账号用户姓名", Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(code)) {
			Toast.makeText(getActivity(), "验证码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		TreeMap<String, String> params = ApiParams.createSubAccountParams(name, phone, code,
				AmpsApplication.getMerchantId());
		httpClient.post("https://api.merchant-service.example/Router/Rest/Post", params,
				requestCallback, REQUEST_CREATE);
		showProgressDialog(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submerchantcreat);
		this.setTitle("添加子账号");
		createRootLayout();
		httpClient = HttpClient.getInstance();
	}

	@Override
	protected void onDestroy() {
		// Removes any pending countdown run so it does not touch this screen's views after it is
		// destroyed.
		handler.removeCallbacks(countdownTask);
		super.onDestroy();
	}

	/**
	 * Routes taps by view id: the add button creates the account and the code label requests a
	 * verification code.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_add:
			createSubAccount();
			break;
		case R.id.txt_verificationCode:
			sendVerificationCode();
			break;
		default:
			break;
		}
	}
}
