package com.telvoto.telvoto.merchant.http;

import android.content.Context;

import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;

import lib.android.net.http.HttpClient;
import lib.util.json.JsonUtil;

/** Sends ApiParams requests to the merchant service; success means the answer came and is no IsError. */
public class HttpRequester {
	public static final String URL = "https://api.merchant-service.example/Router/Rest/Post";

	public interface RequestCallback {
		/** body: the answer when success, else the error text; result: the parsed answer or null. */
		void onResult(boolean success, String body, JsonResult result, int requestCode);
	}

	public HttpRequester(Context context) {
	}

	public void request(Object params, RequestCallback callback) {
		request(params, callback, 0);
	}

	public void request(Object params, final RequestCallback callback, int requestCode) {
		HttpClient.getInstance().post(URL, params, callback == null ? null : new HttpClient.Callback() {
			@Override
			public void onResult(boolean success, String text, int tag) {
				JsonResult result = success ? JsonUtil.fromJson(text, JsonResult.class) : null;
				boolean ok = result != null && !result.IsError;
				String error = result == null ? (success ? "服务器响应异常" : text) : result.ErrMsg;
				callback.onResult(ok, ok ? text : error, result, tag);
			}
		}, requestCode);
	}

	/** Sends and forgets when callback is null. */
	public void send(Object params, RequestCallback callback) {
		request(params, callback);
	}
}
