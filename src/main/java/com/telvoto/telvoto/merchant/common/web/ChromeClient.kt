/*
 * Bridges a WebView's browser callbacks to native Android UI. JavaScript alert, confirm and prompt
 * calls become AlertDialogs. Geolocation and file-chooser requests first ask for runtime
 * permissions through Permissions, then answer through the WebView's callback. Console messages go
 * to the debug log. Progress and title updates are pushed into private BehaviorSubjects, which
 * replay the latest value to new subscribers. On devices before M, the title is also scanned for
 * error markers to reveal errorView, which callers must assign beforehand.
 */
package com.telvoto.telvoto.merchant.common.web

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.view.dp2px

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

import rx.android.common.show
import rx.android.common.toast
import rx.android.debug.log
import rx.android.debug.loge
import rx.android.permissions.Permissions
import rx.android.router.router

class ChromeClient(private val context: Context) : WebChromeClient() {

    /**
     * Shown only from onReceivedTitle, on pre-M devices; while null, a matching error title shows
     * nothing.
     */
    var errorView: View? = null
    private val onProgressChange = BehaviorSubject.create<Int>()
    private val onTitleChange = BehaviorSubject.create<String>()

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // The just/observeOn hop moves the permission request onto the main thread before it is
        // made.
        Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    Permissions.with(context).requestPermissions(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                }.subscribe {
                    // Location is granted only if every requested permission came back true; for
                    // example, fine denied and coarse granted gives false, and retain is false, so
                    // the answer is not remembered for the origin.
                    var finalResult = true
                    it.forEach { permission -> if (!permission.result) finalResult = false }
                    callback.invoke(origin, finalResult, false)
                }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        when (consoleMessage?.messageLevel()) {
            ConsoleMessage.MessageLevel.DEBUG -> log("WEB-CONSOLE", { consoleMessage.message() })
            ConsoleMessage.MessageLevel.ERROR -> loge("WEB-CONSOLE", { consoleMessage.message() })
            else -> {}
        }
        // Returning true marks every message handled, so levels other than DEBUG and ERROR, and a
        // null message, are simply dropped.
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        onProgressChange.onNext(newProgress)
    }

    /**
     * Returning true tells the WebView this dialog is handled, so the JsResult must be confirmed
     * or cancelled, by the button or by the cancel listener, before the page's script continues.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, { _, _ -> result?.confirm() })
                .run { setOnCancelListener { result?.cancel() } }
                .show()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, { _, _ -> result?.confirm() })
                .setNegativeButton(R.string.cancel, { _, _ -> result?.cancel() })
                .run { setOnCancelListener { result?.cancel() } }
                .show()
        return true
    }

    /**
     * The dialog cannot be cancelled and has only a confirm button, so the result always ends
     * through confirm with whatever text is in the field.
     */
    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        val container = FrameLayout(context)
        val editText = EditText(context)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        editText.setText(defaultValue)
        container.addView(editText)
        // A 16dp horizontal and 8dp vertical inset around the field, converted to pixels for the
        // current density.
        val padding = context.dp2px(16.0f)
        container.setPadding(padding, padding / 2, padding, padding / 2)
        AlertDialog.Builder(context)
                .setMessage(message)
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, { _, _ -> result?.confirm(editText.text.toString()) })
                .show()
        return true
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        onTitleChange.onNext(title ?: "")

        // Before M, error pages are recognised by their title
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && title != null) {
            // Matching is by substring, so a title such as "Order 1500" also shows errorView.
            if (title.contains("404") ||
                    title.contains("500") ||
                    title.contains("Error") ||
                    title.contains("找不到网页") ||
                    title.contains("网页无法打开")) {
                this.errorView?.show()
            }
        }
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        Observable
                .just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { _ ->
                    Permissions.with(context).requestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                .subscribe {
                    // A denied storage permission shows a toast and passes null, which ends the
                    // page's pending file request without a file.
                    if (!it.result) {
                        context.toast(R.string.access_permission)
                        filePathCallback?.onReceiveValue(null)
                    } else {
                        var acceptTypes = emptyList<String>()
                        fileChooserParams?.run {
                            acceptTypes = this.acceptTypes?.filterNot { it.isEmpty() } ?: emptyList()
                        }
                        // One type is the intent's type; several go in EXTRA_MIME_TYPES under */*.
                        context.router().action(Intent.ACTION_GET_CONTENT).category(Intent.CATEGORY_OPENABLE).type(acceptTypes.singleOrNull() ?: "*/*")
                                .apply { if (acceptTypes.size > 1) with(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray()) }
                                .chooser("File Chooser").startForResult().take(1).subscribe {
                                    // take(1) ensures the callback is answered once per chooser
                                    // launch.
                                    filePathCallback?.run {
                                        when (it.code) {
                                            // Only RESULT_OK with a picked Uri passes it; anything
                                            // else reports null.
                                            Activity.RESULT_OK -> filePathCallback.onReceiveValue(it.data?.data?.let { uri -> arrayOf(uri) })
                                            else -> filePathCallback.onReceiveValue(null)
                                        }
                                    }
                                }
                    }
                }
        // Returning true commits this client to calling filePathCallback later, which each branch
        // above does.
        return true
    }
}
