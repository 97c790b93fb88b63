/*
 * Routes every navigation through CustomScheme, runs a one-shot script after a page finishes, and
 * cancels loads on any SSL error. When the main frame fails, it replaces the page with a blank
 * HTML document and shows the optional error view. initJs and errorView are set by the WebView
 * setup code before loading.
 */
package com.telvoto.telvoto.merchant.common.web

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telvoto.telvoto.merchant.common.CustomScheme
import rx.android.common.show

class WebClient(
    private val context: Context
) : WebViewClient() {

    /**
     * Runs once after the next page finishes; it is cleared afterwards, so later pages don't rerun
     * it.
     */
    var initJs: String? = null
    var errorView: View? = null

    // 用于显示加载失败的页面
    private val error = """
        <!DOCTYPE html>
        <html></html>
    """.trimIndent()

    /**
     * Constructed with the http and https schemes.
     */
    var customSchemeService = CustomScheme(context, arrayOf("http", "https"))

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // When exec returns true, the WebView does not load the URL itself.
        return customSchemeService.exec(request.url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return customSchemeService.exec(Uri.parse(url))
    }

    override fun onPageFinished(web: WebView, url: String?) {
        initJs?.let {
            web.evaluateJavascript(it) { }
        }
        // Cleared even when it was already null, keeping the script one-shot.
        initJs = null
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Failures of sub-resources such as images are ignored; only a main-frame failure replaces
        // the page.
        if (request != null && request.isForMainFrame) {
            view?.apply {
                loadData(this@WebClient.error, "text/html;charset=UTF-8", null)
            }
            // Posted onto the view's own message queue so show runs on the UI thread.
            errorView?.post { errorView!!.show() }
        }
    }
}
