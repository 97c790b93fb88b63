/*
 * Base for the info-center web tabs. Each subclass names a portal page through path(), and the
 * view is a WebView that loads that page with the signed-in merchant's id as a query parameter.
 */
package com.telvoto.telvoto.merchant.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.astuetz.TabTripFragment;
import com.telvoto.telvoto.merchant.AmpsApplication;

/** An info-center tab showing one page of the merchant portal for the signed-in merchant. */
abstract class WebTabFragment extends TabTripFragment {
	abstract String path();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient());
		// The merchant id is URI-encoded so characters such as & or spaces cannot break the query.
		webView.loadUrl("https://notice.merchant-portal.example/AmpsMerchant/Merchant/" + path() + "?merchantId="
				+ android.net.Uri.encode(AmpsApplication.getMerchantId()));
		return webView;
	}
}
