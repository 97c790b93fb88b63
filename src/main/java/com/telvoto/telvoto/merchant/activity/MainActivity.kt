/*
 * Waits one second after creation, then opens the merchant web page in WebActivity and closes
 * itself.
 */
package com.telvoto.telvoto.merchant.activity

import android.os.Bundle
import com.telvoto.telvoto.merchant.base.BaseActivity
import android.net.Uri
import com.telvoto.telvoto.merchant.view.web.WebActivity
import rx.android.router.router

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.postDelayed({
            router(WebActivity::class).with("url", Uri.parse("https://merchant-h5.example")).start()
            finish()
        }, 1000)
    }
}
