package com.telvoto.telvoto.merchant.account;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/** Digests and signs the old API's request fields. */
public class SignatureHelper {

	/** MD5 of the text's UTF-8 bytes as 32 lower-case hex digits. */
	public static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds "sign": the digest of every other field as k=v joined by '&' in key order. */
	public static TreeMap<String, String> sign(TreeMap<String, String> params) {
		params.remove("sign");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		params.put("sign", digest(text.toString()));
		return params;
	}

	/** The fields as a url-encoded form. */
	public static String encode(TreeMap<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return form.toString();
	}
}
