package lib.android.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The old screens' one HTTP client: form POSTs, answers on the main thread. */
public class HttpClient {

	public interface Callback {
		/** result: the response body, or the error text when success is false. */
		void onResult(boolean success, String result, int tag);
	}

	/** Time a whole call may take, in ms. */
	public static int timeoutMs = 15000;

	private static final HttpClient instance = new HttpClient();
	private final OkHttpClient client = new OkHttpClient();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static HttpClient getInstance() {
		return instance;
	}

	/** params: a Map sent as form fields, or a String that is already a url-encoded form; cb may be null. */
	public void post(String url, Object params, final Callback cb, final int tag) {
		RequestBody body;
		if (params instanceof Map) {
			FormBody.Builder form = new FormBody.Builder();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) params).entrySet()) {
				if (e.getValue() != null) form.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
			body = form.build();
		} else {
			body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), String.valueOf(params));
		}
		client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
				.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				deliver(cb, false, e.toString(), tag);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String text = response.body().string();
				deliver(cb, response.isSuccessful(), response.isSuccessful() ? text : "HTTP " + response.code() + " " + text, tag);
			}
		});
	}

	private void deliver(final Callback cb, final boolean success, final String result, final int tag) {
		if (cb == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				cb.onResult(success, result, tag);
			}
		});
	}
}
