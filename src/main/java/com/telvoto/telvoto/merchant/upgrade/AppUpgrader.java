package com.telvoto.telvoto.merchant.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvoto.telvoto.merchant.BuildConfig;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.upgrade.bean.AppVersion;
import com.telvoto.telvoto.merchant.upgrade.manager.UpgradeManager;

import org.json.JSONObject;

import cn.com.syrazo.appupdate.AppUpdate;
import cn.com.syrazo.appupdate.network.Requests;
import cn.com.syrazo.appupdate.util.AppVersionChecker;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import lib.android.storage.PrefsUtil;
import lib.android.util.AppUtils;
import lib.json.util.JsonUtils;

/**
 * The old screens' version check: asks the update server (cn.com.syrazo.appupdate) for the latest version, keeps it
 * in prefs "new_version", tells UpgradeManager, and when it is not the running one hands on to AppUpdate, which
 * offers, downloads and installs it.
 */
public class AppUpgrader {
	private Activity activity;

	/** Sets the update library's app key before the first check. */
	public static void initialize(Activity activity) {
		AppVersionChecker.Companion.newInstance(BuildConfig.EAI_KEY, BuildConfig.EAI_SECRET);
	}

	public void checkUpdate(Activity activity, final boolean showNoUpdateMessage) {
		this.activity = activity;
		initialize(activity);
		Requests.INSTANCE.appVersionCheck("", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONObject json = response.optJSONObject("AppVersion");
				AppVersion version = json == null ? null : JsonUtils.fromJson(json.toString(), AppVersion.class);
				if (AppUpgrader.this.activity == null || version == null || version.Version == null) {
					onFailed();
					return;
				}
				PrefsUtil.putString("new_version", version.Version);
				UpgradeManager.getInstance().notifyVersionChecked(version);
				String running = AppUtils.getVersionName(AppUpgrader.this.activity);
				if (!version.Version.equals(running)) {
					AppUpdate.INSTANCE.check((AppCompatActivity) AppUpgrader.this.activity, BuildConfig.EAI_KEY,
							BuildConfig.EAI_SECRET, running, new Function1<Integer, Unit>() {
								@Override
								public Unit invoke(Integer code) {
									return Unit.INSTANCE;
								}
							});
				} else if (showNoUpdateMessage) {
					ToastHelper.show(AppUpgrader.this.activity, "已是最新版本");
				}
			}

			private void onFailed() {
				if (showNoUpdateMessage && AppUpgrader.this.activity != null) ToastHelper.show(AppUpgrader.this.activity, "检查版本失败");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (showNoUpdateMessage && AppUpgrader.this.activity != null) ToastHelper.show(AppUpgrader.this.activity, "检查版本失败");
			}
		});
	}

	/** The update library's own screens (install permission) end the process; nothing comes back here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Answers arriving after this are ignored. */
	public void destroy() {
		activity = null;
	}
}
