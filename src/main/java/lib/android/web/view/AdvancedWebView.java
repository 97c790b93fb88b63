/*
 * The constructor installs its own WebViewClient, WebChromeClient and DownloadListener and keeps
 * them. setWebViewClient only records a second client, which the installed client calls after the
 * listener. A screen must call setListener with itself before a page's file input is used, and
 * pass its onActivityResult calls on so the pending file callback gets its answer.
 * setWebChromeClient is not overridden, so calling it replaces the file-chooser handling.
 * onDestroy ends the view for good.
 */
package lib.android.web.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The project's WebView (a copy of Android-AdvancedWebView 2.x): page events go to a
 * listener, the page's own WebViewClient still gets them, and file inputs open a picker whose result comes back
 * through the screen's onActivityResult.
 */
public class AdvancedWebView extends WebView {
	/**
	 * Marks the picker's result, so onActivityResult skips other codes and a screen can forward
	 * all of its results.
	 */
	private static final int REQUEST_CODE_FILE_PICKER = 51426;

	/**
	 * The listener of the page's events.
	 */
	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

		void onExternalPageRequest(String url);
	}

	private Listener listener;
	private Activity activity;
	private WebViewClient customClient;
	private ValueCallback<Uri[]> fileCallback;

	public AdvancedWebView(Context context) {
		this(context, null);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Calls super because this class's setWebViewClient only stores the client.
		super.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (listener != null) listener.onPageStarted(url, favicon);
				// The listener hears each event before the custom client does.
				if (customClient != null) customClient.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (listener != null) listener.onPageFinished(url);
				if (customClient != null) customClient.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (listener != null) listener.onPageError(errorCode, description, failingUrl);
				if (customClient != null) customClient.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With no custom client this returns false, so the WebView loads every link in
				// place.
				return customClient != null && customClient.shouldOverrideUrlLoading(view, url);
			}
		});
		super.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// With no screen to start the picker, the request is declined and the callback is
				// not kept.
				if (activity == null) return false;
				// A picker still waiting is answered with null first, so each callback gets
				// exactly one answer; the new one then waits for onActivityResult.
				if (fileCallback != null) fileCallback.onReceiveValue(null);
				fileCallback = callback;
				// params is not read, so the page's accept types and multiple selection are not
				// applied; any openable file may be picked.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
				activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
				return true;
			}
		});
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				if (listener != null) listener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
			}
		});
		// JavaScript and DOM storage are on for every instance.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		// Only changes what the installed client forwards to; null stops forwarding and lets links
		// load in place.
		customClient = client;
	}

	/** The screen that gets the page events and file picker results. */
	public void setListener(Activity activity, Listener listener) {
		// The activity stays referenced here until setListener is called again.
		this.activity = activity;
		this.listener = listener;
	}

	/** Hands a picked file to the page's file input. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_FILE_PICKER || fileCallback == null) return;
		// A cancelled result, missing data or a null Uri all answer null, which tells the page
		// nothing was picked; e.g. RESULT_CANCELED gives null.
		Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
		fileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
		// Cleared so a later result cannot answer the same callback twice.
		fileCallback = null;
	}

	/** Stops and frees the view. */
	public void onDestroy() {
		// Loading stops and the child views are removed before destroy; the view must not be used
		// after this.
		stopLoading();
		removeAllViews();
		destroy();
	}
}
