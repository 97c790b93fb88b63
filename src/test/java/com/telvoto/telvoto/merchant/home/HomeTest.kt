package com.telvoto.telvoto.merchant.home

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.StandIn
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.Login
import com.telvoto.telvoto.merchant.pojo.Store
import com.telvoto.telvoto.merchant.view.account.mine.MineActivity
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import com.telvoto.telvoto.merchant.view.main.MainActivity
import com.telvoto.telvoto.merchant.view.notice.NoticeActivity
import com.telvoto.telvoto.merchant.view.order.OrderFragment
import com.telvoto.telvoto.merchant.view.shop.business.BusinessActivity
import com.telvoto.telvoto.merchant.view.shop.location.list.LocationShopsActivity
import com.telvoto.telvoto.merchant.view.shop.location.manager.LocationManagerActivity
import com.telvoto.telvoto.merchant.view.shop.main.DingTalkLauncher
import com.telvoto.telvoto.merchant.view.shop.main.ShopFragment
import com.telvoto.telvoto.merchant.view.shop.switching.SwitchingShopActivity
import com.telvoto.telvoto.merchant.view.tech.TechFragment
import com.telvoto.telvoto.merchant.view.web.WebActivity
import com.youth.banner.Banner
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/** Home tabs, shop home, switch shop, business list, notice, mine/logout and store locations against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /** The polling and countdown timers (RxJava computation) run on this clock, moved on by [advance]. */
    private val clock = TestScheduler()
    private val app get() = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<Intent>()

    @Before
    fun setUp() {
        StandIn.reset()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /** Signs in as LoginPresenter does: the Api login against the stand-in, then USER_TOKEN in the cache. */
    private fun signIn(mobile: String, password: String) {
        val r = Api.get().login(Login(mobile, password)).blockingFirst()
        assertTrue(r.message, r.status)
        Config.cache[Config.USER_TOKEN.name] = r.data
    }

    private fun advance(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        StandIn.waitFor(1) { false }
    }

    private fun shows(a: Activity, vararg texts: String) =
            assertTrue("${texts.toList()} in ${StandIn.texts(a)}", StandIn.waitFor { StandIn.texts(a).map { it.trim() }.containsAll(texts.toList()) })

    /** The intent [from] started for [cls] (other screens it started meanwhile are kept for later). */
    private fun started(from: Activity, cls: KClass<*>): Intent = started(from) { it.component?.className == cls.java.name }

    private fun started(from: Activity, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        assertTrue("not started; seen $seen", StandIn.waitFor {
            generateSequence { shadowOf(from).nextStartedActivity }.forEach { seen += it }
            found = seen.firstOrNull(match)
            found != null
        })
        seen.remove(found)
        return found!!
    }

    private fun <T : Activity> open(cls: KClass<T>, intent: Intent = Intent(app, cls.java)): T =
            Robolectric.buildActivity(cls.java, intent).setup().get()

    /** The text of the last toast (the app's toasts are a custom TextView). */
    private fun toast() = (ShadowToast.getLatestToast()?.view as? android.widget.TextView)?.text?.toString()

    private fun lastDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun confirm() = lastDialog().findViewById<View>(android.R.id.button1).performClick()

    private fun badge(main: Activity): View? =
            ((main.findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as ViewGroup).getChildAt(1).tag as View?)

    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    /** The shop home row in the workspace grid showing [text]. */
    private fun menu(main: Activity, text: String): View {
        val grid = main.findViewById<RecyclerView>(R.id.workspace)
        return (0 until grid.childCount).map { grid.getChildAt(it) }.first { StandIn.texts(it).contains(text) }
    }

    @Test
    fun homeTabsNewOrderBadgeNotificationExtrasAndBackTwice() {
        signIn("13800000002", "staff123")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigation)
        assertTrue(main.supportFragmentManager.findFragmentByTag("home_tab_0") is ShopFragment)
        shows(main, "城南维修南山店")
        // the first poll counts every order since the last read time (none yet)
        clock.triggerActions()
        assertTrue(StandIn.waitFor { badge(main)?.visibility == View.VISIBLE })
        // opening the orders tab resets the read time and hides the badge
        nav.selectedItemId = R.id.navigation_order
        StandIn.waitFor(1) { false }
        assertTrue(main.supportFragmentManager.findFragmentByTag("home_tab_1") is OrderFragment)
        assertEquals(View.GONE, badge(main)!!.visibility)
        nav.selectedItemId = R.id.navigation_tech
        assertTrue(StandIn.waitFor { main.supportFragmentManager.findFragmentByTag("home_tab_2") is TechFragment })
        nav.selectedItemId = R.id.navigation_shop
        Thread.sleep(5)
        advance(30)
        assertEquals(View.GONE, badge(main)!!.visibility)
        // a poll that gets no API answer is skipped; polling goes on
        StandIn.admin("break?match=HaveNewOrder")
        advance(30)
        StandIn.admin("break?match=HaveNewOrder&off")
        StandIn.admin("set?newOrder=s1")
        advance(30)
        assertTrue(StandIn.waitFor { badge(main)?.visibility == View.VISIBLE })
        // an order notification opens the orders tab, another type the shop tab
        controller.newIntent(Intent().putExtra("from", "notification").putExtra("type", "order").putExtra("data", "x=1"))
        assertTrue(StandIn.waitFor { nav.selectedItemId == R.id.navigation_order })
        controller.newIntent(Intent().putExtra("from", "notification").putExtra("type", "system"))
        assertTrue(StandIn.waitFor { nav.selectedItemId == R.id.navigation_shop })
        // back twice to exit
        main.onBackPressed()
        assertEquals(main.getString(R.string.click_again_for_exit), toast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun shopHomeAdminSwitchesShopAndSeesAmountsMenusBannerAndNotice() {
        signIn("13800000001", "admin123")
        val main = open(MainActivity::class)
        // two stores and none chosen: the switching screen opens; back is blocked until one is chosen
        val ask = started(main, SwitchingShopActivity::class)
        val sw = open(SwitchingShopActivity::class, ask)
        shows(sw, "城南维修南山店", "城南维修福田店")
        sw.onBackPressed()
        assertEquals(sw.getString(R.string.please_select_a_shop), toast())
        assertFalse(sw.isFinishing)
        // a tap while the list changes, its row's position unknown, chooses nothing
        sw.findViewById<RecyclerView>(R.id.list).adapter!!.notifyDataSetChanged()
        sw.findViewById<RecyclerView>(R.id.list).getChildAt(1).performClick()
        assertFalse(sw.isFinishing)
        StandIn.waitFor(1) { false }
        sw.findViewById<RecyclerView>(R.id.list).getChildAt(1).performClick()
        assertTrue(sw.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(sw).resultCode)
        assertEquals("s2", Config.cache.get<Store>(Config.CURRENT_STORE.name)!!.id)
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null)
        // admin figures: income of handled orders and what is left after withdrawals, all menus
        shows(main, "城南维修福田店", main.getString(R.string.repair_earnings), "200.50", "100.50", "订单", "回收记录", "财务")
        assertTrue(Config.cache.get<Boolean>(Config.IS_ADMIN.name)!!)
        // banner with the two live ads; push tags for both stores
        val banner = (main.findViewById<RecyclerView>(R.id.workspace)).let { g -> (0 until g.childCount).mapNotNull { g.getChildAt(it).findViewById<Banner>(R.id.banner) }.first() }
        assertEquals(2, banner.childCount)
        val tags = { app.getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE).getStringSet("tags", emptySet()) }
        assertTrue(StandIn.waitFor { tags() == setOf("StoreTag_s1", "StoreTag_s2") })
        // the forced notice opens once
        assertEquals("n1", started(main, NoticeActivity::class).getStringExtra("id"))
        // a menu URL goes through CustomScheme: https opens the web screen
        menu(main, "回收记录").performClick()
        assertEquals(Uri.parse("https://orders.example/app/orderlist"), started(main, WebActivity::class).getParcelableExtra<Uri>("url"))
        // while the grid changes, a row's position is unknown and a tap on it opens nothing
        main.findViewById<RecyclerView>(R.id.workspace).adapter!!.notifyDataSetChanged()
        menu(main, "回收记录").performClick()
        assertNull(shadowOf(main).peekNextStartedActivity())
        // a banner ad without DingTalk says so; with DingTalk it opens it and hands it the ad link
        tap(banner)
        assertTrue(StandIn.texts(lastDialog().window!!.decorView).contains(main.getString(R.string.dingtalk_not_install)))
        lastDialog().dismiss()
        val ding = ComponentName("com.alibaba.android.rimet", "com.alibaba.android.rimet.Launch")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ding.packageName })
        shadowOf(app.packageManager).addActivityIfNotPresent(ding)
        shadowOf(app.packageManager).addIntentFilterForActivity(ding, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tap(banner)
        started(main) { (it.`package` ?: it.component?.packageName) == ding.packageName }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        DingTalkLauncher().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://guide.shop.example/guide", view.dataString)  // the first page: ads come by SortNum
    }

    @Test
    fun shopHomeStaffSeesOrderCountsLabelsPollingRefreshAndBusinessList() {
        signIn("13800000002", "staff123")
        val main = open(MainActivity::class)
        // one store: chosen at once; staff see pending and today's handled orders, and no admin menu
        shows(main, "城南维修南山店", "李店员", main.getString(R.string.pending_order), "换屏", "换电池", "手机回收", "订单", "回收记录")
        assertFalse(StandIn.texts(main).contains("财务"))
        val left = main.findViewById<android.widget.TextView>(R.id.leftCount)
        assertEquals("1", left.text.toString())
        // statistics polling picks up a new order after STATISTICAL_INTERVAL
        StandIn.admin("set?newOrder=s1")
        advance(60)
        assertTrue(StandIn.waitFor { left.text.toString() == "2" })
        // pull to refresh reloads the store
        StandIn.admin("set?newOrder=s1")
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(StandIn.waitFor { left.text.toString() == "3" })
        // "more" lists the store's businesses with their children
        main.findViewById<View>(R.id.more).performClick()
        val business = open(BusinessActivity::class, started(main, BusinessActivity::class))
        shows(business, "手机维修", "换屏", "原装屏", "换电池", "旧机回收", "手机回收")
    }

    @Test
    fun shopHomeSaysWhenTheStoreListFails() {
        signIn("13800000002", "staff123")
        StandIn.admin("break?match=NativeApp/Stores")
        open(MainActivity::class)
        assertTrue(StandIn.waitFor { toast() == "获取店铺列表失败" })
    }

    @Test
    fun noticeShowsRichTextAndClosesAfterCountdown() {
        signIn("13800000002", "staff123")
        // the detail is held back: until it comes, back does not close the notice
        val held = TestScheduler()
        RxAndroidPlugins.setMainThreadSchedulerHandler { held }
        val notice = open(NoticeActivity::class, Intent(app, NoticeActivity::class.java).putExtra("id", "n1"))
        RxAndroidPlugins.reset()
        notice.onBackPressed()
        assertFalse(notice.isFinishing)
        val shown = listOf("系统升级通知", "平台将于周六凌晨升级，期间暂停接单。", "5s")
        assertTrue(StandIn.waitFor { held.triggerActions(); clock.triggerActions(); StandIn.texts(notice).map { it.trim() }.containsAll(shown) })
        notice.onBackPressed()
        assertFalse(notice.isFinishing)
        advance(5)
        shows(notice, notice.getString(R.string.close))
        notice.findViewById<View>(R.id.countDown).performClick()
        assertTrue(notice.isFinishing)
        // opened once, it is no longer forced
        assertEquals("0", Api.get().getForceNotice().blockingFirst().data!!.id)
    }

    @Test
    fun mineShowsProfileRowsCallsUsAndLogsOut() {
        signIn("13800000001", "admin123")
        Config.cache[Config.CURRENT_STORE.name] = Api.get().stores().blockingFirst().data!![0]
        Config.cache[Config.IS_ADMIN.name] = true
        val mine = open(MineActivity::class)
        shows(mine, "王店长", "13800000001", mine.getString(R.string.notification_center), mine.getString(R.string.call_us),
                mine.getString(R.string.config_info))
        assertFalse(StandIn.texts(mine).contains(mine.getString(R.string.store_location_manager)))
        val row = { name: Int -> mine.findViewById<ViewGroup>(R.id.functionsLayout).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { StandIn.texts(it).contains(mine.getString(name)) } } }
        row(R.string.call_us).performClick()
        confirm()
        started(mine) { it.action == Intent.ACTION_DIAL }
        // a logout that gets no API answer keeps the user signed in here
        StandIn.admin("break?match=NativeApp/Logout")
        mine.findViewById<View>(R.id.logout).performClick()
        confirm()
        assertTrue(StandIn.waitFor { toast() == mine.getString(R.string.network_error) })
        assertTrue(Config.cache.get<Any>(Config.USER_TOKEN.name) != null)
        StandIn.admin("break?match=NativeApp/Logout&off")
        mine.findViewById<View>(R.id.logout).performClick()
        confirm()
        val loading = started(mine, LoadingActivity::class)
        assertTrue(loading.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(Config.cache.get<Any>(Config.USER_TOKEN.name))
        assertNull(Config.cache.get<Any>(Config.CURRENT_STORE.name))
        assertNull(Config.cache.get<Any>(Config.IS_ADMIN.name))
        assertTrue(StandIn.log().contains("NativeApp/Logout"))
    }

    @Test
    fun storeLocationsListOpensTheMapOfAStore() {
        signIn("13800000001", "admin123")
        val stores = ArrayList(Api.get().stores().blockingFirst().data!!)
        val list = open(LocationShopsActivity::class, Intent(app, LocationShopsActivity::class.java).putParcelableArrayListExtra("list", stores))
        shows(list, "城南维修南山店", "科技园路1号", "城南维修福田店", "深南大道2号")
        list.findViewById<RecyclerView>(R.id.list).getChildAt(1).findViewById<View>(R.id.edit).performClick()
        val map = started(list, LocationManagerActivity::class)
        assertEquals("s2", map.getStringExtra("id"))
        val manager = open(LocationManagerActivity::class, map)
        assertFalse(manager.findViewById<View>(R.id.confirm).isEnabled)
        advance(2)
        shows(manager, "示例商户档口")
        assertTrue(manager.findViewById<View>(R.id.confirm).isEnabled)
    }
}
