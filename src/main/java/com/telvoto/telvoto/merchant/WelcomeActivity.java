/*
 * Decides on launch whether the user can be signed in automatically or must log in by hand.
 * autoLogin posts saved credentials, and onResult handles a two-step reply. A good login reply
 * stores the user on AmpsApplication and sends a permission request; that reply stores the
 * permission and opens HomeActivity. Any failure shows the login button and removes two saved
 * keys. The same integer fields serve as HttpClient tags and as startActivityForResult request
 * codes, so onResult and onActivityResult both dispatch on them.
 */
package com.telvoto.telvoto.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telvoto.telvoto.merchant.account.AccountParams;
import com.telvoto.telvoto.merchant.account.LoginActivity;
import com.telvoto.telvoto.merchant.account.RegisterActivity;
import com.telvoto.telvoto.merchant.account.bean.UserInfoDto;
import com.telvoto.telvoto.merchant.base.BaseActivity;
import com.telvoto.telvoto.merchant.home.HomeActivity;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.beans.MerchantPermissionBean;

import lib.android.net.http.HttpClient;
import lib.android.storage.PrefsUtil;
import lib.util.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements HttpClient.Callback {

	/**
	 * The HttpClient tag of the login post; its value 16 keeps it apart from loginResultCode in
	 * the switch in onResult.
	 */
	final public int loginRequestCode = 16;
	/**
	 * Tags the permission post and is also the request code for LoginActivity, so the matching
	 * branch in onActivityResult handles a return from manual login.
	 */
	final public int loginResultCode = 18;
	/**
	 * Read from the param_exit extra. When true, back calls exitApp instead of the inherited
	 * handling.
	 */
	boolean exitOnBack = false;

	@Override
	protected boolean isTranslucentStatusEnabled() {
		return false;
	}

	@Override
	protected int getStatusBarColor() {
		return 0;
	}


	// 用户登录后根据用户名获取角色权限
	private void autoLogin() {

		// A timed-out session skips the saved credentials and opens LoginActivity right away.
		boolean isLoginTimeout = this.getIntent().getBooleanExtra("isLoginTimeout", false);
		if (isLoginTimeout) {
			goLogin(null);
			return;
		}

		String account = PrefsUtil.getStringFrom("YOUR_KEY", "syrazo_act", null);
		String password = PrefsUtil.getStringFrom("YOUR_KEY", "syrazo_pd", null);

		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {

			// The login form is the first two characters of the client type; substring throws if
			// that string is shorter than two characters.
			String loginForm = AccountParams.getClientType().substring(0, 2);

			HttpClient.getInstance().post("https://api.merchant.example/Router/Rest/SecretPost",
					AccountParams.buildLoginParams(account, password, loginForm),
					this, loginRequestCode);
		} else {
			// With no saved account or password, the user has to choose login or register.
			showLoginButton();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_welcome);

		exitOnBack = this.getIntent().getBooleanExtra("param_exit", false);

		autoLogin();
	}

	@Override
	public void onResult(boolean success, String result, int tag) {
		switch (tag) {
			case loginRequestCode:
				if (success) {
					UserInfoDto dto = JsonUtil.fromJson(result,
							UserInfoDto.class);
					// A reply that does not parse, or whose flags report no success or report an
					// error, falls back to the login button.
					if (dto == null || !dto.IsSuccess || dto.IsError) {
						showLoginButton();
					} else {
						// The user is stored and persisted before the permission request, so it
						// stays set even if that request later fails.
						AmpsApplication.setCurrentUser(dto);
						HttpClient.getInstance().post("https://api.merchant.example/Router/Rest/SecretPost",
								ApiParams.buildPermissionParams(dto.Account, dto.sooId), this, loginResultCode);
					}

				} else {
					showLoginButton();
				}
				break;
			case loginResultCode:
				// If IsError is true, ErrMsg is shown as a toast. A reply that is not JSON, or
				// that lacks IsError, ErrMsg or Data, throws JSONException and falls back to the
				// login button.
				try {
					JSONObject respond = new JSONObject(result);
					if (respond.getBoolean("IsError")) {
						Toast.makeText(this.getActivity(), respond.getString("ErrMsg"), Toast.LENGTH_SHORT).show();
						showLoginButton();
					} else {
						Gson gson = new Gson();
						// Data is read out as a string and then parsed a second time with Gson
						// into the permission bean.
						MerchantPermissionBean permission = gson.fromJson(respond.getString("Data"), MerchantPermissionBean.class);
						AmpsApplication.setPermission(permission);

						gotoHome();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showLoginButton();
				}
				break;
		}
	}

	private void gotoHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// Forwards any param_url given to this activity so HomeActivity can use it; the value is
		// null if the extra is absent.
		intent.putExtra("param_url",
				this.getIntent().getStringExtra("param_url"));
		startActivity(intent);
		finish();
	}

	private void showLoginButton() {
		findViewById(R.id.welcome_btn_login).setVisibility(View.VISIBLE);

		// 清除用户信息
		PrefsUtil.remove("syrazo_act");
		PrefsUtil.remove("syrazo_pd");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 17 comes from goRegister. After a successful registration, LoginActivity is
		// started without waiting for a result.
		if (requestCode == 17) {
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (requestCode == loginResultCode) {
			// A login that returns RESULT_OK from goLogin goes straight to HomeActivity.
			if (resultCode == RESULT_OK) {
				gotoHome();
			}
		} else if (requestCode == 19) {
			// Request code 19 retries autoLogin on success and closes this screen otherwise.
			if (resultCode == RESULT_OK) {
				autoLogin();
			} else {
				finish();
			}
		}
	}

	/**
	 * The view argument is never read, which lets autoLogin call this with null.
	 */
	public void goLogin(View view) {
		startActivityForResult(new Intent(this, LoginActivity.class), loginResultCode);
	}


	public void goRegister(View view) {
		startActivityForResult(new Intent(this, RegisterActivity.class), 17);
	}

	@Override
	public void onBackPressed() {
		if (exitOnBack) {
			exitApp();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
