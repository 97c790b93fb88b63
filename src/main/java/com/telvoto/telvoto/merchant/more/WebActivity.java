/*
 * Hosts a web page in an AdvancedWebView and acts as its bridge to native screens. launch stores
 * the URL and title in static fields before starting the activity; onCreate reads them and
 * onDestroy clears the URL, so the latest launch call wins and a start without one closes at once.
 * The WebViewClient treats special action URLs as commands from the page: it opens video
 * recording, photo capture, QR scanning, signing, printing and help pages, or logs out. Native
 * results come back through onActivityResult or the photo callback and are sent into the page as
 * javascript: calls whose arguments jsString quotes.
 */
package com.telvoto.telvoto.merchant.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.WelcomeActivity;
import com.telvoto.telvoto.merchant.account.bean.UserInfoDto;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.common.ui.ToastHelper;
import com.telvoto.telvoto.merchant.dialog.ListDialog;
import com.telvoto.telvoto.merchant.engin.SignaturepadActivity;
import com.telvoto.telvoto.merchant.engin.qrcode.qrcodereaderview.QRCodeReadActivity;
import com.telvoto.telvoto.merchant.home.PhoneRecycleTagPrinterActivity;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.beans.JsonMerchantInfo;
import com.telvoto.telvoto.merchant.http.beans.MerchantPermissionBean;
import com.telvoto.telvoto.merchant.util.ImagePicker;
import com.telvoto.telvoto.merchant.util.activity.SmallVedioRecordActivity;
import com.telvoto.telvoto.merchant.util.common.AssetUtils;
import com.telvoto.telvoto.merchant.util.common.ImageUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.TreeMap;

import lib.android.log.Logger;
import lib.android.net.http.HttpClient;
import lib.android.web.view.AdvancedWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends NavigationBarActivity implements AdvancedWebView.Listener {
	private AdvancedWebView webView;
	/**
	 * Created in onCreate and shared by every photo action, so the imagePath it carries persists
	 * from one action to the next.
	 */
	private PhotoCaptureListener imageCallback;
	/**
	 * Request codes for the screens started from action URLs, matched in onActivityResult.
	 */
	private final int videoRequestCode = 1001;
	private final int qrRequestCode = 1002;
	private final int signRequestCode = 1003;
	/**
	 * 选取图片后置为true，页面加载完成后置为false；为true时返回键关闭网页弹层
	 */
	private boolean layerOpen = false;
	/**
	 * Set by launch and read by the next onCreate; being static, they are shared by all instances.
	 */
	private static String pageUrl, pageTitle;
	/**
	 * 上传媒体文件
	 *
	 * @param media         图片base64 或 视频文件编码后的字符串
	 * @param type          0:视频，1:图片
	 * @param callBackParam 回调所需参数
	 */
	private void uploadMedia(String media, int type, String callBackParam) {
		// Videos are posted to the upload service behind a progress dialog, and the page hears of
		// them through uploadfile_video only when the upload succeeded. Any type other than 0 or 1
		// does nothing.
		if (type == 0) {
			TreeMap<String, String> map = ApiParams.getUploadFileParams(AmpsApplication.getMerchantId(), media, 0);
			showProgressDialog(false, "上传中...");
			HttpClient.getInstance().post("https://api.mall-partner.example/Router/Rest/Post", map, new HttpClient.Callback() {
				@Override
				public void onResult(boolean isOk, String data, int tag) {
					dismissProgressDialog();
					String videoUrl = null;
					try {
						// null unless the upload succeeded and the answer carries the file
						JSONObject result = new JSONObject(data);
						// optString with a null fallback keeps videoUrl null when Data is missing.
						if (isOk && !result.optBoolean("IsError")) videoUrl = result.optString("Data", null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (videoUrl != null) {
						webView.loadUrl("javascript:uploadfile_video(" + jsString(videoUrl) + ")");
					} else {
						Toast.makeText(getActivity(), "视频上传失败！", Toast.LENGTH_SHORT).show();
					}
				}
			}, 0);
		} else if (type == 1) {
			// Images are not uploaded here: the base64 text, with each line break turned into
			// '@@@@@@', goes straight to the page's uploadfile_image together with the callback
			// parameter.
			media = media.replaceAll("\n", "@@@@@@");
			webView.loadUrl(
					"javascript:uploadfile_image(" + jsString(media) + "," + jsString(callBackParam) + ")");
		}

	}

	/**
	 * 将文本转为 JavaScript 字符串字面量
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * 基本加载网页方式
	 *
	 * @param title    网页标题
	 * @param url      网页链接
	 * @param activity 上下文
	 */
	public static void launch(String title, String url, Context activity) {
		// The page address travels through static fields rather than the intent; without the
		// isShowNavigationBar extra, onCreate shows the bar.
		pageUrl = url;
		pageTitle = title;
		activity.startActivity(new Intent(activity, WebActivity.class));
	}

	public static void launch(String title, String url, boolean isShowNavigationBar, Context activity) {
		pageUrl = url;
		pageTitle = title;
		Intent intent = new Intent(activity, WebActivity.class);
		// Read in onCreate to show or hide the navigation bar.
		intent.putExtra("isShowNavigationBar", isShowNavigationBar);
		activity.startActivity(intent);
	}

	/**
	 * 弹出选择照片窗口
	 */
	private void showPickDialog() {
		new ListDialog(getActivity()).withTitle("选择照片")
				.withItems(new String[]{"拍照", "选择照片"}, new ListDialog.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, String id) {
						// Either choice reports back to imageCallback, which turns the photo into
						// base64 for the page.
						if (position == 0) {
							ImagePicker.takePhoto(getActivity(), imageCallback);
						} else {
							ImagePicker.pickFromGallery(getActivity(), imageCallback);
						}
					}
				}).show();
	}

	/**
	 * 播放认证预览视频 authPreview.mp4
	 */
	private void playAuthPreview() {
		String assetName = "authPreview.mp4";
		// The bundled video is copied to the external storage root and opened in a viewer app
		// through the FileProvider authority, the package name plus '.provider', with read
		// permission granted; when the copy yields no path or no file, nothing is shown.
		String targetDir = Environment.getExternalStorageDirectory().getPath();
		String copiedPath = AssetUtils.copyToDirectory(getActivity(), assetName, targetDir);
		if (!TextUtils.isEmpty(copiedPath)) {
			File file = new File(copiedPath);
			if (file.exists()) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getPackageName() + ".provider", file), "video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				} catch (Exception e) {
					;
				}
			}
		}


	}

	class PhotoCaptureListener implements ImagePicker.ImagePickCallback {

		/**
		 * Callback parameter from the last action URL that supplied one; starts empty and is not
		 * reset after use.
		 */
		String imagePath = "";

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		@Override
		public void onPhotoTaken(final String filePath) {
			// Marks the page overlay as open so Back closes it; it is cleared only when a page
			// finishes loading.
			layerOpen = true;
			// Decoding with the 1080 by 1080 arguments, encoding and the hand-off to uploadMedia
			// share one try, so an exception anywhere means the page receives nothing.
			try {
				Bitmap bitmap = ImageUtils.decodeBitmap(new File(filePath), 1080, 1080);
				String base64Txt;
				// Only names ending exactly in 'png' or 'PNG' are encoded as PNG; any other name,
				// including '.Png', goes as JPEG.
				if (filePath.endsWith("png") || filePath.endsWith("PNG")) {
					base64Txt = ImageUtils.bitmapToBase64(bitmap, Bitmap.CompressFormat.PNG);
				} else {
					base64Txt = ImageUtils.bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG);
				}

				uploadMedia(base64Txt, 1, imagePath);
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Returning true keeps the WebView from loading the action URL; the final return true covers
	 * every branch that does not return itself, and URLs matching no action fall through to the
	 * default handling.
	 */
	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Logger.debug("shouldOverrideUrlLoading->%s", url);
			if (!TextUtils.isEmpty(url)) {
				//拨打电话
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					//录制视频
				} else if (url.equalsIgnoreCase("http://action.uploadfile/")) {
					Intent intent = new Intent(getActivity(), SmallVedioRecordActivity.class);
					// The recorded file comes back in onActivityResult and is uploaded as type 0.
					startActivityForResult(intent, videoRequestCode);
					//拍照
				} else if (url.toLowerCase().startsWith("http://Action.ClaimMerchantUploadFile.TakePhoto"
						.toLowerCase())) {
					// The callback parameter is the text after the last '='; for a URL ending in
					// '?id=7' it is '7', and a URL with no '=' yields the whole URL.
					imageCallback.setImagePath(url.substring(url.lastIndexOf("=") + 1));
					ImagePicker.takePhoto(getActivity(), imageCallback);
				} else if (url.toLowerCase().startsWith("http://action.recyclemerchantuploadfile.takephoto")) {
					// This action leaves imagePath unchanged, so the page gets the parameter of
					// the previous photo action, or an empty one.
					ImagePicker.takePhoto(getActivity(), imageCallback);
				} else if (url.toLowerCase().startsWith("http://Action.MerchantSelectUploadFile.TakePhoto"
						.toLowerCase())) {
					imageCallback.setImagePath(url.substring(url.lastIndexOf("=") + 1));
					// Same parameter rule, but the user chooses between camera and gallery.
					showPickDialog();
					//播放视频
				} else if (url.equalsIgnoreCase("http://action.viewvideo/")) {
					// Plays the last recording at SmallVedioRecordActivity.videoPath through the
					// FileProvider, only if the file exists.
					File f = new File(SmallVedioRecordActivity.videoPath);
					if (f.exists()) {
						try {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(FileProvider.getUriForFile(getActivity(), getPackageName() + ".provider", f), "video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(it);
						} catch (Exception e) {
							;
                        }
                    }
                    return true;
                } else if (url.toLowerCase().startsWith("http://action.recyclemerchantorderprint/")) {
                    // The query text after the first '?' is URL-decoded and handed to the printer
                    // screen as PRINT_TAGS; with no '?', indexOf gives -1 and the whole URL is
                    // passed.
                    String printTags = URLDecoder.decode(url.substring(url.indexOf("?") + 1));
                    Intent printIntent = new Intent(getActivity(), PhoneRecycleTagPrinterActivity.class);
                    printIntent.putExtra("PRINT_TAGS", printTags);
                    startActivity(printIntent);
                } else if (url.equalsIgnoreCase("http://action.scancodes/")) {
                    Intent intent = new Intent(getActivity(), QRCodeReadActivity.class);
                    startActivityForResult(intent, qrRequestCode);
                } else if (url.equalsIgnoreCase("http://Action.SignMerchantContract/")) {
                    Intent intent = new Intent(getActivity(), SignaturepadActivity.class);
                    startActivityForResult(intent, signRequestCode);
                } else if (url.equalsIgnoreCase("http://action.logintimeout/")
                    || url.equalsIgnoreCase("http://Action.LoginOut/".toLowerCase())) {
                // Logout and timeout both clear the stored merchant info, user, merchant number
                // and permissions and open WelcomeActivity with isLoginTimeout set; only a timeout
                // adds the toast.
                AmpsApplication.setMerchantInfo(null);
                AmpsApplication.setCurrentUser(null);
                AmpsApplication.setMerchantNo(null);
                AmpsApplication.setPermission(null);
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                intent.putExtra("isLoginTimeout", true);
                getActivity().startActivity(intent);
                if (url.equalsIgnoreCase("http://action.logintimeout/")) {
                    ToastHelper.show(getActivity(), "登录超时，尝试重新登录!");
                }
                getActivity().finish();
				} else if (url.equalsIgnoreCase("http://action.validatephonevideo/")) {
					playAuthPreview();
				} else if (url.contains("/Merchant/WithdrawDepositHelperPage")) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							launch(getString(R.string.more_help_and_feedback), "file:///android_asset/www/qa_cashout.html", getActivity());
						}
					});
				} else if (url.contains("/PowerBank/MarginRulesHelperPage")) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							launch(getString(R.string.more_help_and_feedback), "file:///android_asset/www/qa_deposit.html", getActivity());
						}
					});
				} else if (url.contains("/Merchant/ErrorLoginOut")) {
					// Only shows the message; the URL is not loaded and the session is left as it
					// is.
					ToastHelper.show(getActivity(), "验证信息失效，请重新登录~");
				} else if (url.equalsIgnoreCase("http://Action.BackToApp/")) {
					// Closes this screen and returns to the one below it in the back stack.
					finish();
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pageUrl is null when no launch call came before this start or an earlier instance's
		// onDestroy cleared it; the screen then closes before any view is set up.
		if (pageUrl == null) {
			ToastHelper.show(this, "加载出错");
			finish();
			return;
		}
		setContentView(R.layout.fragment_home);
		setTitle(pageTitle);
		imageCallback = new PhotoCaptureListener();
		// Without the extra, as from the shorter launch, the bar stays visible.
		getNavigationBar().getView().setVisibility(getIntent().getBooleanExtra("isShowNavigationBar", true) ? View.VISIBLE : View.GONE);
		webView = (AdvancedWebView) findViewById(R.id.home_webview);
		webView.setListener(getActivity(), this);
		webView.setWebViewClient(webViewClient);
		// Clearing history before the first load limits canGoBack in onKeyDown to pages reached
		// from this URL.
		webView.clearHistory();
		webView.loadUrl(pageUrl);
	}

	@Override
	protected void onDestroy() {
		// Cleared so that a later start without launch fails the check in onCreate instead of
		// reopening this page.
		pageUrl = null;
		// 加载出错时 onCreate 提前结束，webView 未初始化
		if (webView != null) {
			webView.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Download requests from the page are ignored.
	 */
	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype,
	                            long contentLength) {
	}

	@Override
	public void onExternalPageRequest(String url) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The WebView and ImagePicker get every result first, and ImagePicker's camera and gallery
		// results reach imageCallback; the cases below handle only this activity's own codes with
		// RESULT_OK.
		webView.onActivityResult(requestCode, resultCode, data);
		ImagePicker.onActivityResult(this, requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case videoRequestCode:
				// The recorder returns the file path in the 'data' extra; the file is encoded and
				// uploaded, and its URL then goes to the page.
				uploadMedia(ImageUtils.encodeFile(new File(data.getStringExtra("data"))), 0, null);
				break;
			case qrRequestCode:
				String scannedUrl = URLDecoder.decode(data.getDataString());
				// Only a scanned address that, trimmed and lowercased, starts with the evidence
				// page prefix is accepted; the untrimmed decoded text is what the WebView opens.
				if (scannedUrl.trim().toLowerCase()
						.startsWith(("http://weixin.shop-service.example/" + "AmpsMerchant/Insurance/MerchantEvidence?orderNo=")
								.toLowerCase())) {
					webView.loadUrl(scannedUrl);
				} else {
					Toast.makeText(getActivity(), "无效二维码", Toast.LENGTH_SHORT).show();
				}
				break;
			case signRequestCode:
				// The signature screen's 'data' extra is passed to the page's setContractSignUrl
				// as a quoted string.
				webView.loadUrl("javascript:setContractSignUrl(" + jsString(data.getStringExtra("data")) + ")");
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open page overlay, then walks the WebView history, and only then
		// falls to the default action. Since layerOpen is cleared only in onPageFinished, Back
		// keeps sending closeLayer until a page load completes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (layerOpen) {
				webView.loadUrl("javascript:closeLayer()");
				return true;
			}
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		// The WebView is paused before the activity and resumed after it.
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	// 处理回调
	@Override
	public void onPageFinished(String url) {
		Logger.info("onPageFinished...");
		// Ends the overlay state set by a photo and closes the progress dialog opened in
		// onPageStarted.
		layerOpen = false;
		dismissProgressDialog();
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
		// Closes the loading dialog on error as well, so a failed load does not leave it open.
		dismissProgressDialog();
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		showProgressDialog(true);
		Logger.info("onPageStarted...");
	}
}
