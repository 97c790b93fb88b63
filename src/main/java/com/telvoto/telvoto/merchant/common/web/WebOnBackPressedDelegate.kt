package com.telvoto.telvoto.merchant.common.web

import android.webkit.WebView

/**
 * Back navigation inside a web page: goes back in the page history when it can.
 */
class WebOnBackPressedDelegate {

    /** @return true when the web view went back, false when the screen should handle back */
    fun onBackPressed(web: WebView): Boolean =
            if (web.canGoBack()) {
                web.goBack()
                true
            } else false
}
