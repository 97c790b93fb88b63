package com.telvoto.telvoto.merchant.account;

import java.util.TreeMap;

import static com.telvoto.telvoto.merchant.account.SignatureHelper.digest;
import static com.telvoto.telvoto.merchant.http.ApiParams.build;
import static com.telvoto.telvoto.merchant.http.ApiParams.fields;

/** Requests of the account service (sign in, SMS codes, register and reset password). */
public class AccountParams {
	/** SMS code purposes: a new account, a password reset, a sub-account. */
	public static final int CODE_REGISTER = 0, CODE_RESET = 1, CODE_SUB_ACCOUNT = 2;

	public static String getClientType() {
		return "Android";
	}

	/** One-step sign in with saved credentials. */
	public static TreeMap<String, String> buildLoginParams(String account, String password, String loginForm) {
		return build("Account.Login", fields("Account", account, "Pswd", digest(password), "LoginForm", loginForm));
	}

	/** First step of sign in: asks for the offset the password digest is salted with. */
	public static String initializeLogParams(String phone) {
		return SignatureHelper.encode(build("Account.InitializeLog", fields("Account", phone)));
	}

	/** Second step of sign in. */
	public static String loginParams(String phone, String password, String offset) {
		return SignatureHelper.encode(build("Account.Login", fields("Account", phone, "Pswd", digest(digest(password) + offset),
				"Offset", offset, "LoginForm", getClientType().substring(0, 2))));
	}

	/** Sets the password of an account (register true: creates it) once the SMS code was checked. */
	public static TreeMap<String, String> resetPasswordParams(String account, String password, String nickName, boolean register,
															  String certificateId, String versionSecret) {
		return build(register ? "Account.Register" : "Account.ResetPassword", fields("Account", account, "Pswd", password,
				"NickName", nickName, "CertificateID", certificateId, "VersionSecret", versionSecret));
	}

	public static TreeMap<String, String> verifyCodeParams(String phone, int type) {
		return build("Sms.SendCode", fields("Phone", phone, "Type", type));
	}

	public static TreeMap<String, String> checkVerifyCodeParams(String account, String code) {
		return build("Sms.CheckCode", fields("Phone", account, "Code", code));
	}

	public static TreeMap<String, String> verificationCodeParams(String phone, String merchantId) {
		return build("Sms.SendCode", fields("Phone", phone, "Type", CODE_SUB_ACCOUNT, "PlatformMerchantId", merchantId));
	}
}
