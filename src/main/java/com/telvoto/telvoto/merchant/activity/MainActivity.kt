/*
 * Waits one second after creation, then opens the merchant web page in WebViewActivity and closes
 * itself.
 */
package com.telvoto.telvoto.merchant.activity

import android.os.Bundle

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.postDelayed({
            WebViewActivity.open(this,"","https://merchant-h5.example")
            finish()
        }, 1000)
    }
}
