/*
 * Extension functions that prepare a WebView for the app's H5 pages. initSettings enables
 * JavaScript and DOM storage, avoids the HTTP cache and tags the user agent. It also installs
 * ChromeClient and WebClient, both with the same error view. addJsBridge registers a bridge object
 * wrapped in JsBridgeDelegate. A long press on an image asks the user, requests storage permission
 * and downloads the image into DCIM/Camera. The file is then registered with the media store and
 * the result shown as a toast.
 */
package com.telvoto.telvoto.merchant.common.web

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.telvoto.telvoto.merchant.R
import com.syrazo.network.downloadImage
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import rx.android.common.toast
import rx.android.permissions.Permissions

/**
 * 初始化webSettings，webViewClient
 *
 * @param defaultJs 加载成功后执行的默认js
 * @param errorView 加载异常后,显示的错误页面
 */
fun WebView.initSettings(defaultJs: String? = null, errorView: View? = null) {
    val webViewSetting = settings.apply {
        javaScriptEnabled = true
        setAppCacheEnabled(true)
        // Pages are requested from the network rather than served from the HTTP cache.
        cacheMode = WebSettings.LOAD_NO_CACHE
        domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, lets HTTPS pages load some HTTP content; earlier versions lack this
            // setting.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        setJavaScriptCanOpenWindowsAutomatically(true)
    }
    val oldUserAgent = webViewSetting.userAgentString
    // Appends a marker that pages can read from navigator.userAgent, for example "Mozilla/5.0 …"
    // becomes "Mozilla/5.0 …;QJWAPP".
    webViewSetting.userAgentString = "$oldUserAgent;QJWAPP"

    // Both clients get the same error view, so either can show it.
    webChromeClient = ChromeClient(context).apply { this.errorView = errorView }
    webViewClient = WebClient(context).apply {
        this.initJs = defaultJs
        this.errorView = errorView
    }

    setOnLongClickListener {
        hitTestResult.run {
            // Only images with a source in extra are handled; true consumes the long press, false
            // leaves the WebView's default behaviour.
            if (type == WebView.HitTestResult.IMAGE_TYPE && extra != null) {
                downloadImage(extra!!)
                return@setOnLongClickListener true
            }
            return@setOnLongClickListener false
        }
    }
}

/**
 * 添加原生与js交互的接口（默认的HTML调用方式：$mobile）
 *
 * @param name js调用 android 声明方式
 * @param jsBridge js 桥接口
 */
fun WebView.addJsBridge(name: String, jsBridge: Any) {
    // The delegate is registered in place of jsBridge, so pages call name.native(methodName,
    // requestJson).
    addJavascriptInterface(JsBridgeDelegate(this, jsBridge), name)
}

/**
 * 图片下载
 */
fun WebView.downloadImage(data: String) {
    AlertDialog.Builder(context)
            .setMessage(R.string.save_or_not_image)
            .setPositiveButton(R.string.confirm) { _, _ ->
                Permissions.with(context)
                        .requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .filter { it.result }
                        .flatMap {
                            // Builds the external storage path ending in DCIM/Camera/ with a
                            // trailing separator.
                            val directory = Environment.getExternalStorageDirectory().path +
                                    File.separator + Environment.DIRECTORY_DCIM +
                                    File.separator + "Camera" +
                                    File.separator
                            downloadImage(data, directory)
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (it.isNotNull) {
                                val file = it.value!!
                                // Inserts a copy into the media store images, and the scan
                                // broadcast below makes galleries index the file itself.
                                MediaStore.Images.Media.insertImage(context.contentResolver, file.path, file.name, null)
                                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                mediaScanIntent.data = Uri.fromFile(file)
                                context.sendBroadcast(mediaScanIntent)
                                toast(R.string.save_success)
                            } else {
                                toast(R.string.save_failed)
                            }
                        }
            }
            .show()
}
