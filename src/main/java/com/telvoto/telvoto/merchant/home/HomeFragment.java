package com.telvoto.telvoto.merchant.home;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.ResponseHomePage;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;

import lib.android.web.view.AdvancedWebView;
import lib.json.util.JsonUtils;

/**
 * The home tab: the merchant's home web page, asked from the server (which also names the merchant's id and number).
 * "param_args" opens another page first (a pushed order); "param_nid" is that push's notification, removed here.
 */
public class HomeFragment extends Fragment implements HttpRequester.RequestCallback {
	private AdvancedWebView webView;
	private String homeUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		webView = (AdvancedWebView) view.findViewById(R.id.home_webview);
		Bundle args = getArguments();
		if (args != null && args.containsKey("param_nid")) {
			((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(args.getInt("param_nid"));
		}
		if (args != null && args.getString("param_args") != null) webView.loadUrl(args.getString("param_args"));
		if (AmpsApplication.isLoggedIn()) {
			new HttpRequester(getActivity()).request(ApiParams.homePage(AmpsApplication.getCurrentUser().sooId), this);
		}
		return view;
	}

	@Override
	public void onResult(boolean success, String body, JsonResult result, int requestCode) {
		if (webView == null) return;
		ResponseHomePage page = success ? JsonUtils.fromJson(body, ResponseHomePage.class) : null;
		if (page == null || !page.isNotNull()) {
			ToastHelper.show(getActivity(), success ? getString(R.string.error_server_response) : body);
			return;
		}
		AmpsApplication.setMerchantId(page.Data.PlatformMerchantId);
		AmpsApplication.setMerchantNo(page.Data.PlatformMerchantNo);
		homeUrl = page.Data.FirstPageUrl;
		if (webView.getUrl() == null) webView.loadUrl(homeUrl);
	}

	/** A tap on the checked home tab goes back to the home page. */
	public void onTabClicked() {
		if (homeUrl != null) webView.loadUrl(homeUrl);
	}

	/** Back goes back in the page's history first. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		webView.onDestroy();
		webView = null;
		super.onDestroyView();
	}
}
