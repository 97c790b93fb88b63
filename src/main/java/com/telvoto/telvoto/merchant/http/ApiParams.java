/*
 * Builds the signed parameter maps of the server's method-style requests. build serialises the
 * payload to JSON next to the method name and a millisecond timestamp, and SignatureHelper.sign
 * produces the returned map. merchant() first wraps a payload with the merchant id, and fields()
 * makes small ordered payloads.
 */
package com.telvoto.telvoto.merchant.http;

import com.telvoto.telvoto.merchant.account.SignatureHelper;
import com.telvoto.telvoto.merchant.http.beans.JsonConfirmOrder;
import com.telvoto.telvoto.merchant.http.beans.JsonFeedback;
import com.telvoto.telvoto.merchant.http.beans.JsonGetHomePage;
import com.telvoto.telvoto.merchant.http.beans.base.JsonMerchantId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.json.JsonUtil;

/**
 * Requests of the old API: fields method, data (JSON), timestamp and sign (SignatureHelper.sign).
 * Merchant requests carry {PlatformMerchantId, Data}.
 */
public class ApiParams {

	public static TreeMap<String, String> build(String method, Object data) {
		// A TreeMap keeps the keys in name order, whatever order they are inserted in.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("method", method);
		params.put("data", JsonUtil.toJson(data));
		// The timestamp is taken at build time, so each call gives a different map to sign.
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		return SignatureHelper.sign(params);
	}

	/** Name/value pairs in order. */
	public static Map<String, Object> fields(Object... nameValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Arguments must alternate a String name and a value: an odd count reads past the array
		// end and throws, and a non-String name fails the cast. For example, fields("Offset", 0,
		// "Count", 10) gives {Offset=0, Count=10} in that order.
		for (int i = 0; i < nameValues.length; i += 2) map.put((String) nameValues[i], nameValues[i + 1]);
		return map;
	}

	/**
	 * Every merchant request shares this envelope; a null data gives an envelope whose Data is
	 * null, as merchantInfo and the list requests use.
	 */
	private static TreeMap<String, String> merchant(String method, String merchantId, Object data) {
		JsonMerchantId<Object> request = new JsonMerchantId<Object>();
		request.PlatformMerchantId = merchantId;
		request.Data = data;
		return build(method, request);
	}

	public static TreeMap<String, String> buildPermissionParams(String account, int sooId) {
		return build("Merchant.Permission", fields("Account", account, "SooId", sooId));
	}

	public static String permissionParams(String account, int sooId) {
		// Builds the same request as buildPermissionParams, turned into a single string by
		// SignatureHelper.encode.
		return SignatureHelper.encode(buildPermissionParams(account, sooId));
	}

	/** The home page of the merchant an account belongs to (JsonHomePageResult). */
	public static TreeMap<String, String> homePage(int sooId) {
		JsonGetHomePage request = new JsonGetHomePage();
		// The account id travels as a string under SSOID.
		request.SSOID = String.valueOf(sooId);
		return build("Merchant.HomePage", request);
	}

	public static TreeMap<String, String> buildMessageListParams(String merchantId, int offset) {
		// Messages come in pages of 10, starting at Offset.
		return merchant("Message.List", merchantId, fields("Offset", offset, "Count", 10));
	}

	public static TreeMap<String, String> confirmOrder(String merchantId, int orderId, int orderType) {
		JsonConfirmOrder order = new JsonConfirmOrder();
		order.OrderId = orderId;
		order.OrderType = orderType;
		return merchant("Order.Confirm", merchantId, order);
	}

	public static TreeMap<String, String> reportRegistrationId(String merchantId, String registrationId) {
		// The payload is the bare registration id string, serialised to JSON inside the envelope.
		return merchant("Merchant.BindJPush", merchantId, registrationId);
	}

	public static TreeMap<String, String> feedback(String merchantId, String content) {
		JsonFeedback feedback = new JsonFeedback();
		feedback.CommentText = content;
		return merchant("Merchant.Feedback", merchantId, feedback);
	}

	public static TreeMap<String, String> merchantInfo(String merchantId) {
		return merchant("Merchant.Info", merchantId, null);
	}

	public static TreeMap<String, String> makeWorkCardParams(int id, String name, String merchantId, String base64Img) {
		return merchant("WorkCard.Make", merchantId, fields("Id", id, "Name", name, "Image", base64Img));
	}

	public static TreeMap<String, String> workCardListParams(String merchantId) {
		return merchant("WorkCard.List", merchantId, null);
	}

	public static TreeMap<String, String> createSubAccountParams(String name, String phone, String code, String merchantId) {
		return merchant("SubMerchant.Create", merchantId, fields("Name", name, "Phone", phone, "Code", code));
	}

	public static TreeMap<String, String> getUnbindSubMerchantParams(String account, String merchantId) {
		return merchant("SubMerchant.Unbind", merchantId, fields("Account", account));
	}

	public static TreeMap<String, String> getSubMerchantListParams(String merchantId) {
		return merchant("SubMerchant.List", merchantId, null);
	}

	public static TreeMap<String, String> getUploadFileParams(String merchantId, String media, int type) {
		// Media carries the file as a base64 string and Type a numeric kind; SignaturepadActivity
		// sends its PNG signature with Type 1.
		return merchant("File.Upload", merchantId, fields("Media", media, "Type", type));
	}
}
