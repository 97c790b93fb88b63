/*
 * Screen listing the Business entries passed in the launching intent under "business", shown
 * through BusinessAdapter in a vertical list; the back view and system back both leave through
 * goBack.
 */
package com.telvoto.telvoto.merchant.view.shop.business

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.app.AppCompatActivity
import android.os.Bundle
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.pojo.Business
import kotlinx.android.synthetic.main.activity_business.*
import rx.android.router.goBack

class BusinessActivity : AppCompatActivity() {

    private val adapter = BusinessAdapter()

    /**
     * Lazy, so the extra is first read in initList, once the intent is available; it is null if
     * the extra is absent.
     */
    private val business by lazy {
        intent.getParcelableArrayListExtra<Business>("business")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business)
        supportActionBar?.hide()
        back.setOnClickListener { onBackPressed() }
        initList()
    }

    private fun initList() {
        // Data is set before the adapter is attached, so the first layout already sees the
        // entries.
        adapter.data = business
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    override fun onBackPressed() {
        goBack()
    }
}
