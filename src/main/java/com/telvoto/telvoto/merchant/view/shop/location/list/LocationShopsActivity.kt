/*
 * Router target "shops.location" that lists the Store items passed in the intent under "list"
 * through LocationShopsAdapter; the back view and system back both leave through goBack.
 */
package com.telvoto.telvoto.merchant.view.shop.location.list

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.pojo.Store
import kotlinx.android.synthetic.main.activity_location_shops.*
import rx.android.router.goBack
import rx.android.router.annotation.Router

@Router("shops.location")
class LocationShopsActivity : AppCompatActivity() {

    private val adapter = LocationShopsAdapter()

    /**
     * Lazy, so the extra is first read inside initViews, after the intent is available; null if
     * the extra is missing.
     */
    private val data by lazy { intent.getParcelableArrayListExtra<Store>("list") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_shops)
        supportActionBar?.hide()
        initViews()
    }

    private fun initViews() {
        list.layoutManager = LinearLayoutManager(this)
        adapter.data = data
        list.adapter = adapter
        // Routes through onBackPressed, so the back view and the system key take the same goBack
        // path.
        back.setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        goBack()
    }
}
