/*
 * Drives the shop home screen: it watches the cached user token, and when a valid token appears it
 * loads the store list, settles which store is current, then fetches that store's details together
 * with the banner ads for the view. A missing or invalid token clears the view and cancels the
 * statistics service instead. The token, the current store and the admin flag are read and written
 * through Config.cache rather than held in fields. init() wires the login, amount and order
 * streams and the forced-notice check, and these streams stop at the lifecycle's destroy event
 * through takeUntil.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.app.Activity
import android.content.Context

import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.CustomScheme
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.result
import com.telvoto.telvoto.merchant.common.network.request.GetStoreInfo
import com.telvoto.telvoto.merchant.pojo.Ad
import com.telvoto.telvoto.merchant.pojo.Business
import com.telvoto.telvoto.merchant.pojo.Response
import com.telvoto.telvoto.merchant.pojo.Store
import com.telvoto.telvoto.merchant.pojo.StoreInfo
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.pojo.WorkspaceMenu
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import com.telvoto.telvoto.merchant.view.account.mine.MineActivity
import com.telvoto.telvoto.merchant.view.notice.NoticeActivity
import com.telvoto.telvoto.merchant.view.shop.business.BusinessActivity
import com.telvoto.telvoto.merchant.view.shop.switching.SwitchingShopActivity
import com.syrazo.push.push

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import rx.android.common.Optional
import rx.android.common.toUri
import rx.android.common.toast
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.Postcard
import rx.android.router.router

import kotlin.reflect.KClass

class ShopPresenter(val view: ShopContract.View) : ShopContract.Presenter {
    private val context: Context? get() = view.getContext()
    /**
     * Lazy because it needs life, which is declared further down and not yet assigned while the
     * constructor runs this line; the first access comes from init(), after construction, and
     * throws if the view has no context then.
     */
    private val statisticalService: IStatisticalService by lazy { StatisticalService(view.getContext() ?: throw NullPointerException(), life) }
    private val customScheme by lazy { CustomScheme(context ?: throw NullPointerException()) }
    private var userToken by UserTokenProperty(Config.cache, Config.USER_TOKEN.name)
    private var currentStore by CurrentStoreProperty(Config.cache, Config.CURRENT_STORE.name)
    private var isAdmin by IsAdminProperty(Config.cache, Config.IS_ADMIN.name)
    override val storeInfoObservable: Observable<StoreInfo> = BehaviorSubject.create()
    private val life = view.lifecycle.toObservable()
    /**
     * Null until updateStoreInfo succeeds, so gotoBusiness shows the no-business toast before the
     * first load.
     */
    private var storeInfo: StoreInfo? = null
    // Emits the currently cached token first, then every later change of it
    private val loginStatusObservable: Observable<Optional<UserToken>> = Config.cache.run {
        val key = Config.USER_TOKEN.name
        val last = if (configCache.containsKey(key)) {
            configCache[key] as UserToken?
        } else {
            share[key]?.let {
                val data = gson.fromJson<Any>(it, object : TypeToken<UserToken>() {}.type) as UserToken
                configCache[key] = data
                data
            }
        }
        // concat subscribes to the cache's change stream only after the snapshot has been emitted.
        Observable.concat<Optional<UserToken>>(Observable.just(Optional(last)), observable(key))
    }

    /**
     * Tokens are compared by their token string, so a re-emitted token with the same string does
     * not reload anything; a valid token runs initData, anything else clears data, label and shop
     * name on the view and cancels the statistics service.
     */
    override fun init() {
        loginStatusObservable.observeOn(AndroidSchedulers.mainThread())
            .takeUntil(life.onDestroy())
            .distinctUntilChanged { it -> it.value?.token }
            .subscribe {
                 if (it.value?.isValid() == true){
                     initData()
                 }else{
                     view.updateData(null)
                     view.updateLabel(null)
                     view.updateShopName(null)
                     statisticalService.cancel()
                 }
            }

        // These figures come from the statistics service, which updateStoreInfo hands the loaded
        // shop and starts.
        statisticalService.amount.observeOn(AndroidSchedulers.mainThread())
            .takeUntil(life.onDestroy())
            .subscribe {
                view.refreshAmount(it.earning, it.cashWithdrawal)
            }

        statisticalService.order.observeOn(AndroidSchedulers.mainThread())
            .takeUntil(life.onDestroy())
            .subscribe {
                view.refreshOrderCount(it.pending, it.completed)
            }

        checkForceNotice()
    }

    private fun initData() {
        view.updateUserName()
        if (userToken?.isValid() == true) {
            // The filter drops the response if the token stopped being valid while the request was
            // in flight.
            Api.get().stores().filter {
                userToken?.isValid() == true
            }.takeUntil(life.onDestroy()).result(view.getContext() ?: throw NullPointerException()) {
                // A null list means the request failed; otherwise the device subscribes to one
                // push tag per store, for example StoreTag_42 for id 42.
                if (it == null) {
                    view.getContext()?.toast("获取店铺列表失败")
                    return@result
                } else {
                    (context ?: throw NullPointerException()).push()
                            .subscribe(*(it.map { "StoreTag_${it.id}" }.toTypedArray()))
                }
                // A saved store that is no longer in the list is discarded; for example, saved id
                // 7 against ids [3, 5] leaves store null.
                var store: Store? = currentStore
                if (store != null) {
                    val id = store.id
                    if (it.none { it.id == id }) {
                        store = null
                    }
                }
                // With no usable saved store, a one-store list is selected and persisted; an empty
                // or larger list opens the switching screen, and loading then continues from
                // gotoSwitching's result.
                if (store == null) {
                    if (it.size == 1) {
                        store = it.first()
                        currentStore = store
                    } else {
                        gotoSwitching()
                    }
                }
                // Details load here only when a store was settled above.
                if (store != null) {
                    view.updateShopName(store.name)
                    refreshData()
                }
            }
        } else {
            router(AccountActivity::class)
                    .transition(R.anim.act_bottom_in, R.anim.act_sink_bottom_out,
                            R.anim.act_sink_bottom_in, R.anim.act_bottom_out)
                    .start()
        }
    }

    override fun gotoMine() {
        router(MineActivity::class).start()
    }

    override fun gotoBusiness() {
        // isNullOrEmpty also covers storeInfo still being null.
        val businesses = storeInfo?.businesses
        if (businesses.isNullOrEmpty()) {
            context?.toast(R.string.have_no_more_business)
            return
        }
        router(BusinessActivity::class)
                .with("business", businesses)
                .start()
    }

    override fun gotoSwitching() {
        router(SwitchingShopActivity::class).startForResult()
                .takeUntil(life.onDestroy())
                .subscribe {
                    if (it.code == Activity.RESULT_OK) {
                        // The chosen store is read from the cache, not from the result, so this
                        // throws NullPointerException if nothing is stored under CURRENT_STORE by
                        // then.
                        val store = currentStore ?: throw NullPointerException()
                        view.updateShopName(store.name)
                        updateStoreInfo(store)
                    }
                }
    }

    override fun refreshData() {
        updateStoreInfo(currentStore)
    }

    /**
     * Every outcome (no id, success, error) turns the refresh indicator off.
     */
    private fun updateStoreInfo(store: Store?){
        val id = store?.id
        if (id == null) {
            view.updateRefreshState(false)
            context?.toast(R.string.have_not_shop)
            return
        }

        val storeInfoRepo = Api.get().storeInfo(GetStoreInfo(id))
        val bannerRepo = Api.get().getBanner()
        // combineLatest waits until both requests have emitted; if either response has status
        // false the combiner throws, which ends in the error callback below.
        Observable.combineLatest(storeInfoRepo, bannerRepo, BiFunction{ storeInfoResponse: Response<StoreInfo>,
                                                                              adsResponse : Response<List<Ad>> ->
            if (storeInfoResponse.status && adsResponse.status){
                hashMapOf<String, Any?>("StoreInfo" to  storeInfoResponse.data, "Ads" to adsResponse.data)
            }else{
                throw java.lang.IllegalArgumentException()
            }
        }).takeUntil(life.onDestroy())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.updateRefreshState(false)
                    storeInfo = it["StoreInfo"] as StoreInfo
                    view.updateData(storeInfo)
                    view.updateAdsBanner(it["Ads"] as List<Ad>)
                    // The admin flag is written back to the cache from the loaded details, and the
                    // statistics service is restarted with the new shop after each successful
                    // load.
                    isAdmin = storeInfo?.isAdmin
                    view.updateLabel(filterBusiness(storeInfo?.businesses))
                    statisticalService.shop = storeInfo
                    statisticalService.start()
                },{
                    view.updateRefreshState(false)
                    it.printStackTrace()
                    context?.toast(R.string.menu_error)
                })

    }

    override fun gotoMenu(menu: WorkspaceMenu) {
        // A null or empty URL only shows the error toast; any other URL is handed to CustomScheme.
        if (menu.url.isNullOrEmpty()) {
            context?.toast(R.string.menu_error)
            return
        }
        customScheme.exec(menu.url.toUri())
    }

    /**
     * Throws NullPointerException when the view has no context.
     */
    fun router(clazz: KClass<out Any>): Postcard {
        return (context ?: throw NullPointerException()).router(clazz)
    }

    // Ranks a child business for the label list; a higher weight is shown first
    private fun businessWeight(level1: Business, level2: Business): Int {
        // For example, parent 100101 with child 101104 weighs 21, any other parent with child
        // 101107 weighs 10, and parent 100101 with any other child weighs 1.
        val parentBonus = if (level1.code == "100101") {
            1
        } else {
            0
        }
        return when (level2.code) {
            "101104" -> 20 + parentBonus
            "101107" -> 10 + parentBonus
            else -> 0 + parentBonus
        }
    }

    /**
     * Pairs each parent with each of its children, skipping parents whose children list is null,
     * then returns the child names by descending weight; sortByDescending is stable, so equal
     * weights keep their input order. Null input gives null and an empty list gives an empty list.
     */
    private fun filterBusiness(info: List<Business>?): List<String>? {
        if (info == null) return null
        return info.map {
            val parent = it
            it.children?.map {
                parent to it
            }
        }.asSequence().filterNotNull()
                .flatMap { it.asSequence() }
                .map { (level1, level2) ->
                    level2 to businessWeight(level1, level2)
                }.toMutableList().apply {
                    if (size > 1) {
                        sortByDescending { (_, weight) ->
                            weight
                        }
                    }
                }.map { (level2, _) ->
                    level2.name
                }
    }

    private fun checkForceNotice(){
        Api.get().getForceNotice()
                .takeUntil(life.onDestroy())
                .observeOn(AndroidSchedulers.mainThread()).result(context ?: throw NullPointerException()){
            // Only a non-null id other than "0" opens the notice screen, which receives the id.
            if (it?.id != null && it.id != "0"){
                router(NoticeActivity::class).with("id",it.id).start()
            }
        }
    }

}
