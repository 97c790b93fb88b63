/*
 * Holds the signed-in session in static fields that the rest of the app reads through static
 * getters and setters. The user, merchant id and merchant number are also written to preferences,
 * so they survive a restart. onCreate configures logging, installs a Picasso singleton, reloads
 * those three persisted values and registers with JPush under a test or product tag. clearSession
 * resets every session field through its setter, which also removes the persisted copies, and then
 * drops two more stored keys. Merchant info and permission live only in memory and are empty again
 * after the process restarts.
 */
package com.telvoto.telvoto.merchant;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.telvoto.telvoto.merchant.account.bean.UserInfoDto;
import com.telvoto.telvoto.merchant.base.BaseApplication;
import com.telvoto.telvoto.merchant.http.beans.JsonMerchantInfo;
import com.telvoto.telvoto.merchant.http.beans.MerchantPermissionBean;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

import lib.android.debug.DebugConfig;
import lib.android.debug.Logger;
import lib.android.storage.PrefsUtil;
import lib.util.json.JsonUtil;

public class AmpsApplication extends BaseApplication{
	/**
	 * Set in onCreate from getApplicationContext; it stays null until the application has been
	 * created.
	 */
	private static Context appContext;

	/**
	 * Null logs the user out: the in-memory user is cleared and the stored JSON under account_info
	 * is removed, so the next onCreate restores nothing.
	 */
	public static void setCurrentUser(UserInfoDto user) {
		currentUser = user;

		if (user == null) {
			PrefsUtil.remove("account_info");
		} else {
			String json = JsonUtil.toJson(user);
			PrefsUtil.putString("account_info", json);
		}
	}

	public static void setMerchantInfo(JsonMerchantInfo info) {
		merchantInfo = info;
	}

	public static JsonMerchantInfo getMerchantInfo() {
		return merchantInfo;
	}



	public static MerchantPermissionBean getPermission() {
		return permission;
	}

	public static void setPermission(final MerchantPermissionBean permission) {
		AmpsApplication.permission = permission;
	}

	public static UserInfoDto getCurrentUser() {
		return currentUser;
	}

	public static boolean isLoggedIn() {
		return currentUser != null;
	}

	/**
	 * Writes through to preferences the same way setCurrentUser does. An empty string is still
	 * stored, but hasMerchantId reports false for it.
	 */
	public static void setMerchantId(final String merchantId) {
		AmpsApplication.merchantId = merchantId;
		if (merchantId == null) {
			PrefsUtil.remove("merchantId");
		} else {
			PrefsUtil.putString("merchantId", merchantId);
		}
	}

	private static UserInfoDto currentUser;
	private static MerchantPermissionBean permission;
	private static String merchantId = null;
	private static JsonMerchantInfo merchantInfo;

	public static String getMerchantNo() {
		return merchantNo;
	}

	public static void setMerchantNo(final String merchantNo) {
		AmpsApplication.merchantNo = merchantNo;
		if (merchantNo == null) {
			PrefsUtil.remove("merchantNo");
		} else {
			PrefsUtil.putString("merchantNo", merchantNo);
		}
	}

	private static String merchantNo = null;

	public static String getMerchantId() {
		return merchantId;
	}

	public static boolean hasMerchantId() {
		return !TextUtils.isEmpty(merchantId);
	}

	public static boolean hasMerchantNo() {
		return !TextUtils.isEmpty(merchantNo);
	}

	// 清除用户信息
	public static void clearSession() {
		setMerchantInfo(null);
		setCurrentUser(null);
		setMerchantNo(null);
		setMerchantId(null);
		setPermission(null);
		PrefsUtil.remove("syrazo_act");
		PrefsUtil.remove("syrazo_pd");
	}

	public static Context getAppContext() {
		return appContext;
	}


	/**
	 * Only logs the JPush tag registration result; no app state depends on it.
	 */
	private TagAliasCallback tagAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			Logger.d("%d,%s,%s", code, alias, tags);
		}
	};

	/**
	 * The tag comes from DebugConfig.debug. onCreate forces that flag to false, so the device is
	 * registered as product.
	 */
	private void initPush(){
		JPushInterface.setDebugMode(DebugConfig.debug);
		Set<String> tags = new HashSet<String>();
		tags.add(DebugConfig.debug ? "test" : "product");
		JPushInterface.init(this);
		JPushInterface.setTags(this, tags, tagAliasCallback);
	}

	@Override
	public void onCreate() {
		appContext = getApplicationContext();
		// These flags are set before Logger and super.onCreate run, so logging and the push tag
		// both follow the product setting.
		DebugConfig.debug = false;
		DebugConfig.verbose = false;
		Logger.setTag("AMPS");
		Logger.setDebug(DebugConfig.debug);
		super.onCreate();
		// Anything thrown during image setup, session restore or push registration is caught and
		// only logged, and the steps after the throw are skipped.
		try {
			Picasso.setSingletonInstance(new Picasso.Builder(this).build());

			String userJson = PrefsUtil.getString("account_info", null);
			if (userJson != null) {
				currentUser = JsonUtil.fromJson(userJson, UserInfoDto.class);
			}
			merchantId = PrefsUtil.getString("merchantId", null);
			merchantNo = PrefsUtil.getString("merchantNo", null);

			initPush();
		} catch (Throwable e) {
			Logger.e(e.getMessage());
		}
	}
}
