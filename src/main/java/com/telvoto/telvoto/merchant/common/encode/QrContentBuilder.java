package com.telvoto.telvoto.merchant.common.encode;

import android.net.Uri;

/** What the merchant's QR code holds: the merchant's page on the WeChat shop service. */
public class QrContentBuilder {
	public static String build(String merchantNo) {
		return "http://weixin.shop-service.example/AmpsMerchant/Merchant/Index?merchantNo=" + Uri.encode(merchantNo);
	}
}
