/*
 * Declares the two sides of the shop screen. The view receives display updates and is a lifecycle
 * owner. The presenter exposes store info as a stream and handles init, refresh and navigation.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import com.telvoto.telvoto.merchant.pojo.Ad
import com.telvoto.telvoto.merchant.pojo.StoreInfo
import com.telvoto.telvoto.merchant.pojo.WorkspaceMenu
import io.reactivex.Observable

interface ShopContract {

    /**
     * Being a LifecycleOwner lets callers tie work to this view's lifecycle.
     */
    interface View : LifecycleOwner {

        /**
         * Called with no argument, name defaults to null.
         */
        fun updateUserName(name: String? = null)

        fun updateRefreshState(isRefreshing: Boolean)

        fun updateAdsBanner(list: List<Ad>?)

        fun updateLabel(list: List<String>?)

        fun updateData(shop: StoreInfo?)

        fun refreshAmount(incomeTotal: String?, incomeAvailable: String?)

        fun refreshOrderCount(pending: Int?, completed: Int?)

        fun updateShopName(name: String?)

        fun getContext(): Context?
    }

    interface Presenter {

        val storeInfoObservable: Observable<StoreInfo>

        fun init()

        fun refreshData()

        fun gotoSwitching()

        fun gotoMenu(menu: WorkspaceMenu)

        fun gotoMine()

        fun gotoBusiness()
    }
}
