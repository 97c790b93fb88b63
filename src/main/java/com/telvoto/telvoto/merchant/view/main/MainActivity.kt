/*
 * Hosts a merchant home screen whose bottom navigation switches between tab fragments that are
 * built lazily through the router. The previous tab is hidden and the new one shown. Each menu id
 * maps to a tab index and a postcard factory, and fragments are tagged by index so each tab is
 * created once and then reused. A shared navigation stream both records pending JS per tab index
 * and selects the matching tab. An interval polls for new orders to drive a badge, and back
 * presses go to an optional delegate before a two-second double-press exit check.
 */
package com.telvoto.telvoto.merchant.view.main

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import com.telvoto.telvoto.merchant.BuildConfig
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.Observables
import com.telvoto.telvoto.merchant.common.config.property
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.HaveNewOrderRequest
import com.telvoto.telvoto.merchant.common.view.hideBadge
import com.telvoto.telvoto.merchant.common.view.showBadge
import com.telvoto.telvoto.merchant.common.web.SupportNavigationDelegate
import com.telvoto.telvoto.merchant.common.web.SupportOnBackPressedDelegate
import com.telvoto.telvoto.merchant.interceptor.annotation.SignIn
import com.telvoto.telvoto.merchant.view.order.OrderFragment
import com.telvoto.telvoto.merchant.view.order.SupportNewOrder
import com.telvoto.telvoto.merchant.view.shop.main.ShopFragment
import com.telvoto.telvoto.merchant.view.tech.TechFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import rx.android.common.hide
import rx.android.common.show
import rx.android.common.toast
import rx.android.common.transactionAllowingStateLoss
import rx.android.common.transactionNowAllowingStateLoss
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.annotation.Router
import rx.android.router.router

@SignIn
@Router("home")
class MainActivity : AppCompatActivity(), SupportOnBackPressedDelegate, SupportNavigationDelegate, SupportNewOrder {

    /**
     * The tab fragment now visible. showTabFragment hides it before showing another, and
     * clearFragment resets it to null.
     */
    var currShowFragment: Fragment? = null

    /**
     * When this returns true, the back press is consumed and the exit check is skipped.
     */
    override var onBackPressedDelegate: (() -> Boolean)? = null

    /**
     * Set from each successful poll and cleared by resetReadTime.
     */
    override var hasNewOrder: Boolean = false

    /**
     * 0 means no earlier press has been recorded.
     */
    private var lastClickTime: Long = 0
    private val doubleClickForExitInterval = 2000L

    private val life = lifecycle.toObservable()

    private val userToken by Config.USER_TOKEN.property()

    /**
     * The index in each pair is the one used in fragment tags, in defaultWebJs keys and in
     * navigation events. The lambda builds a fresh postcard each time it is called.
     */
    private val nav by lazy {
        mapOf(
                R.id.navigation_shop to (0 to { router(ShopFragment::class) }),
                R.id.navigation_order to (1 to { router(OrderFragment::class).with("url", "https://orders.example/app/orderlist").with("index", 1) }),
                R.id.navigation_tech to (2 to { router(TechFragment::class).with("url", "https://tech.example/").with("index", 2) }),
                R.id.navigation_debug to (3 to { router(TechFragment::class).with("url", "http://192.168.21.178:3000").with("index", 3) })
        )
    }

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { showTabFragment(it.itemId) }

    /**
     * Filled from navigation events and drained by popWebJs.
     */
    private val defaultWebJs = HashMap<Int, String>()

    /**
     * Sent with each poll as the point from which orders count as new.
     */
    private var lastReadTime by Config.LAST_READ_ORDER_TIME.property(0L)

    private val token by Config.USER_TOKEN.property()

    /**
     * Removing while reading means the JS reaches only the first fragment built for that tab.
     */
    fun popWebJs(index: Int): String? = defaultWebJs.remove(index)

    /**
     * Returns false for ids not in nav, and true otherwise, as the listener's result. Reselecting
     * the shown tab reloads it if it implements SupportReload.
     */
    private fun showTabFragment(id: Int = R.id.navigation_shop): Boolean {
        return nav[id]?.let { config ->
            supportFragmentManager.transactionNowAllowingStateLoss {
                // Looks for a fragment already added for this index, e.g. tag home_tab_1 for
                // orders, so switching back keeps that tab's state.
                var fragment = supportFragmentManager.findFragmentByTag("home_tab_${config.first}")
                if (fragment == null) {
                    val postcard = config.second()
                    popWebJs(config.first)?.let { postcard.with("js", it) }
                    fragment = postcard.loadFragment()
                    add(com.syrazo.ask.R.id.content, fragment, "home_tab_${config.first}")
                }
                if (fragment != currShowFragment) {
                    if (currShowFragment != null) hide(currShowFragment!!)
                    currShowFragment = fragment
                    show(fragment)
                } else if (fragment is SupportReload) fragment.reload()
            }
            true
        } ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        initNavigation()
        initTabFragment()
        // Runs after initTabFragment so the subscriptions on Observables.navigation already exist
        // when a notification's event is emitted.
        checkFromData(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkFromData(intent)
    }

    override fun onBackPressed() {
        // A null delegate or a false result both fall through. For example, presses at 1000 and
        // 2500 ms exit because 1500 <= 2000. Presses at 1000 and 3500 ms only show the toast again
        // and restart the window.
        if (onBackPressedDelegate?.invoke() != true)
            (System.currentTimeMillis()).run {
                if (lastClickTime != 0L && this - lastClickTime <= doubleClickForExitInterval)
                    super.onBackPressed() else {
                    lastClickTime = this
                    toast(R.string.click_again_for_exit)
                }
            }
    }

    override fun navigationShow(isShow: Boolean) {
        with(findViewById<CardView>(R.id.navigationLayout)) { if (isShow) show() else hide() }
    }

    private fun initNavigation() {
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_tech)?.apply {
            // Hidden when the token reports isOpenRegister. A null token leaves it visible.
            isVisible = !(userToken?.isOpenRegister ?: false)
        }
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_debug)?.apply {
            isVisible = false
        }
    }

    private fun checkFromData(intent: Intent?) = intent?.extras?.apply {
        // Type order maps to tab index 1 and anything else to 0. The index is paired with the data
        // string, or an empty string when data is absent.
        if (getString("from") == "notification") Observables.navigation.onNext((if (getString("type") == "order") 1 else 0) to getString("data", ""))
    }

    /**
     * Removes every fragment the manager holds, such as ones restored from saved state, so tabs
     * are rebuilt from nav.
     */
    private fun clearFragment() {
        supportFragmentManager.transactionAllowingStateLoss {
            supportFragmentManager.fragments.forEach { remove(it) }
        }
        currShowFragment = null
    }

    private fun initTabFragment() {
        clearFragment()
        navigationShow(true)
        // Keeps the pending web JS per tab index until that tab's fragment is created
        Observables.navigation.takeUntil(life.onDestroy()).subscribe { if (it.second != null) defaultWebJs[it.first] = it.second!! else defaultWebJs.remove(it.first) }
        showTabFragment()
        // Selecting the item on the main thread goes through mOnNavigationItemSelectedListener, so
        // showTabFragment does the actual switch.
        Observables.navigation.takeUntil(life.onDestroy()).map { it.first }.observeOn(AndroidSchedulers.mainThread()).subscribe(::navigationTo)
        initOrderStatusRequest()
    }

    private fun navigationTo(index: Int) {
        // An index with no tab gives -1.
        val id = nav.entries.firstOrNull { it.value.first == index }?.key ?: -1
        // Skips the set when the item is already selected.
        if (findViewById<BottomNavigationView>(R.id.navigation).selectedItemId != id) findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
    }

    private fun initOrderStatusRequest() {
        // The first tick fires at once, then one fires every ORDER_STATUS_INTERVAL seconds. Ticks
        // are skipped while the order tab is selected or the token is not valid. A failed poll is
        // skipped, so polling goes on.
        Observable.interval(0, BuildConfig.ORDER_STATUS_INTERVAL, TimeUnit.SECONDS).takeUntil(life.onDestroy())
                .filter { findViewById<BottomNavigationView>(R.id.navigation).selectedItemId != R.id.navigation_order }
                .filter { token?.isValid() == true }
                .flatMap { Api.get().haveNewOrder(HaveNewOrderRequest(lastReadTime)).onErrorResumeNext(Observable.empty()) }
                .filter { it.status }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The badge goes on menu position 1. A false result does not remove an
                    // existing badge; only resetReadTime does.
                    hasNewOrder = it.data!!.haveNewOrder

                    if (hasNewOrder) findViewById<BottomNavigationView>(R.id.navigation).showBadge(1)
                }, {})
    }

    /**
     * Marks orders as read now, so later polls ask only about orders after this time.
     */
    override fun resetReadTime() {
        lastReadTime = System.currentTimeMillis()
        hasNewOrder = false
        findViewById<BottomNavigationView>(R.id.navigation).hideBadge(1)
    }
}
