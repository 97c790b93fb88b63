package com.telvoto.telvoto.merchant.engin.web;

import android.webkit.WebView;
import android.widget.Toast;

/** What the demo page (assets test.html) may call as HostApp.*: each public static method, the WebView first. */
public class HostJsBridge {
	public static void toast(WebView webView, String message) {
		Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
	}

	public static String getPackageName(WebView webView) {
		return webView.getContext().getPackageName();
	}

	public static int add(WebView webView, int a, int b) {
		return a + b;
	}
}
