/*
 * Screen that lists the merchant's stores so the user can pick one. The stores are fetched once
 * when the screen is created and handed to the adapter. Picking a row makes the adapter persist
 * the choice, and then this activity closes with RESULT_OK. The back action is blocked until some
 * store has been chosen.
 */
package com.telvoto.telvoto.merchant.view.shop.switching

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.result
import com.telvoto.telvoto.merchant.common.view.loadingView
import rx.android.common.toast
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.goBack

class SwitchingShopActivity : AppCompatActivity() {

    /**
     * Lifecycle events as an observable; its onDestroy signal ends the store request with
     * takeUntil, so the result is not delivered after the screen is destroyed.
     */
    private val life = lifecycle.toObservable()

    private val adapter = SwitchingShopAdapter()
            .apply {
                // The adapter has already written the chosen store to the cache before it calls
                // this listener, so the caller can read the new selection.
                onItemSelectListener={
                    goBack(RESULT_OK)
                }
            }

    /**
     * This property is only read here. It uses the same key the adapter writes to, so it sees a
     * selection made in the list.
     */
    private val currentStore by ActivityCurrentStoreDelegate(Config.cache,Config.CURRENT_STORE.name)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switching_shop)

        supportActionBar?.hide()

        initViews()
        initData()
    }

    private fun initViews(){
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }

        findViewById<RecyclerView>(R.id.list).layoutManager=LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).adapter=adapter
    }

    private fun initData(){
        getStores()
    }

    private fun getStores(){
        // The request shows a loading state on the list, and the result handler passes the fetched
        // stores to the adapter.
        Api.get().stores()
                .loadingView(findViewById<RecyclerView>(R.id.list))
                .takeUntil(life.onDestroy())
                .result(this){data->
                    adapter.data=data
                    adapter.notifyDataSetChanged()
                }
    }

    override fun onBackPressed() {
        // Leaving is refused only when nothing is selected and there are stores to choose from.
        // With 0 stores, the screen closes even though no store is selected.
        if(currentStore==null&&adapter.itemCount!=0){
            toast(R.string.please_select_a_shop)
        }else {
            goBack()
        }
    }
}
