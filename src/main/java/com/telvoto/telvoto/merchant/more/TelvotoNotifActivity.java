/*
 * Shows the announcement list page in an AdvancedWebView with JavaScript, file access and
 * automatic image loading turned on. The page closes the screen by navigating to a fixed marker
 * URL, which the WebViewClient intercepts; every other URL gets the default handling. The back key
 * steps back through web history before leaving the screen, and pause, resume and destroy are
 * passed on to the web view. The AdvancedWebView.Listener callbacks are left empty.
 */
package com.telvoto.telvoto.merchant.more;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavFragmentActivity;

import lib.android.web.view.AdvancedWebView;

public class TelvotoNotifActivity extends NavFragmentActivity implements
		AdvancedWebView.Listener {
	AdvancedWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_home);

		webView = (AdvancedWebView) this.findViewById(R.id.home_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);

		webView.loadUrl("https://notice.merchant-portal.example/AmpsMerchant/Merchant/AppAnnouncementList");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The marker URL is matched case-insensitively; a match finishes the activity and
				// returns true so the WebView does not load it.
				if (url.equalsIgnoreCase("http://Action.BackToNotification/"))
					TelvotoNotifActivity.this.finish();
				else
					return super.shouldOverrideUrlLoading(view, url);
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		// The web view is destroyed before super.onDestroy so it is released while the activity is
		// still being torn down.
		webView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page while the web view has history, and only closes the
		// screen once there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onPageFinished(String url) {
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
	}

	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
	}

	@Override
	public void onExternalPageRequest(String url) {
	}
}
