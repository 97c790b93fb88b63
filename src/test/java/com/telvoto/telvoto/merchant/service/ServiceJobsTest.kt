/*
 * Robolectric tests that drive the app's own screens, services, receivers and Rx chains against
 * StandIn. StandIn.admin configures accounts, breaks or delays matching requests and returns
 * recorded reports. waitFor polls a condition, texts collects visible text, and log returns the
 * request log. Helpers either sign in straight through the API or do it on the screen, then follow
 * the screen or service that was started. The @Before reset puts StandIn back to its seed, so each
 * test can change it freely. Tests that install RxJavaPlugins handlers remove them in a finally
 * block, so later tests get the usual schedulers and error handling.
 */
package com.telvoto.telvoto.merchant.service

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.syrazo.location.LocationClient
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.syrazo.push.Push
import com.syrazo.push.push
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.StandIn
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.Login
import com.telvoto.telvoto.merchant.common.network.request.OutworkerLocationRequest
import com.telvoto.telvoto.merchant.common.network.result
import com.telvoto.telvoto.merchant.pojo.Response
import com.telvoto.telvoto.merchant.pojo.Store
import com.telvoto.telvoto.merchant.service.outworker.OutworkGuardService
import com.telvoto.telvoto.merchant.service.outworker.OutworkerService
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import com.telvoto.telvoto.merchant.view.account.AccountInputView
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import com.telvoto.telvoto.merchant.view.main.MainActivity
import com.telvoto.telvoto.merchant.view.outworker.OutworkerFragment
import com.telvoto.telvoto.merchant.view.shop.switching.SwitchingShopActivity
import com.telvoto.telvoto.merchant.wxapi.WXPayEntryActivity
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Outworker location reporting, order push, WeChat pay entry and session expiry, as the app runs them. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {

    /**
     * A getter, so each use reads the Robolectric application of the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() { StandIn.reset() }

    private fun signIn(mobile: String, password: String) {
        // Blocks until the login call's first answer. A false status fails the test with the
        // server's message.
        val r = Api.get().login(Login(mobile, password)).blockingFirst()
        assertTrue(r.message, r.status)
        // Puts the token where the app reads it, so a screen built after this starts as signed in.
        // The logout and expiry tests check that this entry gets cleared.
        Config.cache[Config.USER_TOKEN.name] = r.data
    }

    /** Builds the screen [from] starts next (waits for it). */
    private fun next(from: Activity): Activity {
        // The peek leaves the intent in place for the next line to take.
        assertTrue("no screen started by $from", StandIn.waitFor(20) { shadowOf(from).peekNextStartedActivity() != null })
        val intent = shadowOf(from).nextStartedActivity
        // Rebuilds the started screen from the class named in the intent and passes that same
        // intent, so its extras reach the screen. setup() runs the screen up to resumed.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    }

    /** Types the account on the sign-in screen [from] opened for a result, and hands its result back to [from]. */
    private fun signInOnScreen(from: Activity, mobile: String, password: String) {
        // The sign-in screen must be started for a result, or the caller would never get its
        // answer.
        assertTrue(StandIn.waitFor(20) { shadowOf(from).peekNextStartedActivityForResult() != null })
        val request = shadowOf(from).nextStartedActivityForResult
        assertEquals(AccountActivity::class.java.name, request.intent.component!!.className)
        val account = Robolectric.buildActivity(AccountActivity::class.java, request.intent).setup().get()
        val form = account.findViewById<View>(R.id.account_fragment_layout)
        form.findViewById<AccountInputView>(R.id.phoneNumber).setText(mobile)
        form.findViewById<AccountInputView>(R.id.password).setText(password)
        form.findViewById<Button>(R.id.login).performClick()
        // The account screen finishes once sign-in succeeds, and only then are its result code and
        // intent set.
        assertTrue(StandIn.waitFor(20) { account.isFinishing })
        // Delivers the account screen's result to the caller's onActivityResult, as the system
        // would when that screen closes.
        shadowOf(from).receiveResult(request.intent, shadowOf(account).resultCode, shadowOf(account).resultIntent)
    }

    /**
     * StandIn returns the location reports it received as a JSON array, oldest first as read by
     * index 0.
     */
    private fun locationRecords(): JsonArray = JsonParser().parse(StandIn.admin("records?kind=location", "GET")).asJsonArray

    private fun setLocation() {
        val lm = app.getSystemService(LocationManager::class.java)
        // Grants both location permissions at app level; the screen's own runtime request is
        // answered in allowAndRunService.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The fix has an accuracy of 12.9, which the reports below expect as 12. Its time is now,
        // so it is a current fix.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.54; longitude = 113.95; accuracy = 12.9f; time = System.currentTimeMillis()
        })
    }

    /** The outworker screen asks for its permissions: the person allows them all; then the service it started runs. */
    private fun allowAndRunService(screen: Activity): ServiceController<OutworkerService> {
        // On failure the message lists the screen's visible texts.
        assertTrue(StandIn.texts(screen).toString(), StandIn.waitFor(20) { shadowOf(screen).lastRequestedPermission != null })
        val ask = shadowOf(screen).lastRequestedPermission
        // Answers granted for every permission the screen asked for, in the same order and count.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Granting is what makes the screen start OutworkerService, so the start is awaited here.
        assertTrue(StandIn.waitFor(10) { shadowOf(app).peekNextStartedService() != null })
        val start = shadowOf(app).nextStartedService
        assertEquals(OutworkerService::class.java.name, start.component!!.className)
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        return Robolectric.buildService(OutworkerService::class.java, start).create().startCommand(0, 1)
    }

    @Test
    fun outworkerSignsInAndReportsInsideHours() {
        // All seven days and a 00:00-24:00 window, so the account is in time at any hour this
        // runs.
        StandIn.admin("set?account=13800000003&cycleDays=0,1,2,3,4,5,6&locationTimespan=00:00-24:00")
        setLocation()
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        signInOnScreen(loading, "13800000003", "field123")
        // The existing comment is the only hint of why this is the outworker screen. The test
        // checks its texts next.
        val screen = next(loading)   // native://outworker from the token's NextUrl
        assertTrue(StandIn.waitFor(20) { StandIn.texts(screen).containsAll(listOf("赵外勤", "13800000003")) })
        val service = allowAndRunService(screen)
        // While in time, the screen shows the positioning state.
        assertTrue(StandIn.texts(screen).contains(app.getString(R.string.positioning)))
        assertTrue(StandIn.waitFor(20) { locationRecords().size() > 0 })
        val record = locationRecords()[0].asJsonObject
        assertEquals("10003", record["ssoId"].asString)
        assertTrue(record["locationStatus"].asBoolean)
        assertEquals(113.95, record["longitude"].asDouble, 1e-6)
        // The 12.9 accuracy from setLocation arrives as 12.
        assertEquals(12, record["offsetDistance"].asInt)
        // the guard job is scheduled, and restarts the service when it is not running
        val jobs = app.getSystemService(JobScheduler::class.java)
        assertTrue(jobs.allPendingJobs.any { it.id == OutworkGuardService.JOB_ID })
        // Runs the guard job by hand with null parameters. The service start it causes carries
        // "guard" as its "from" extra.
        Robolectric.buildService(OutworkGuardService::class.java).create().get().onStartJob(null)
        assertEquals("guard", shadowOf(app).nextStartedService.getStringExtra("from"))
        // Destroys the service so it stops reporting into later tests.
        service.destroy()
    }

    @Test
    fun outworkerReportsNothingOutsideHoursAndLogsOut() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        // Every day but today: on a Wednesday, DAY_OF_WEEK is 4, today is 3, and the days are
        // 0,1,2,4,5,6.
        StandIn.admin("set?account=13800000003&cycleDays=${(0..6).filter { it != today }.joinToString(",")}&locationTimespan=00:00-24:00")
        setLocation()
        signIn("13800000003", "field123")
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        val screen = next(loading)
        val service = allowAndRunService(screen)
        // Out of time, the screen shows the not-in-time state instead of positioning.
        assertTrue(StandIn.texts(screen).contains(app.getString(R.string.not_in_time)))
        // A condition that never holds, used only as a three-second pause that gives the service
        // time to report.
        StandIn.waitFor(3) { false }
        assertEquals(0, locationRecords().size())
        // logout: confirm, then the service stops, the token is cleared and the screen closes
        val logout = {
            screen.findViewById<Button>(R.id.logout).performClick()
            val ask = app.getString(R.string.confirm_logout)
            assertTrue(StandIn.waitFor(5) { StandIn.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(ask) })
            ShadowDialog.getLatestDialog().findViewById<View>(rx.android.R.id.rx_dialog_confirm).performClick()
        }
        // a logout that gets no API answer leaves the screen as it was
        StandIn.admin("break?match=NativeApp/Logout")
        // The logout API is broken, so the confirmed logout gets no answer.
        logout()
        // The failure surfaces only as the network-error toast.
        assertTrue(StandIn.waitFor(5) { ShadowToast.getLatestToast()?.let { (it.view as TextView).text == app.getString(R.string.network_error) } == true })
        assertFalse(screen.isFinishing)
        StandIn.admin("break?match=NativeApp/Logout&off")
        // The same confirm-and-logout steps, now with the API answering.
        logout()
        assertTrue(StandIn.waitFor(20) { screen.isFinishing })
        // The service stop comes from the logout, before the token is cleared and the screen
        // finishes.
        assertEquals(OutworkerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(Config.cache.get<Any>(Config.USER_TOKEN.name))
        service.destroy()
    }

    @Test
    fun outworkerConfigFailureIsShownAndAClosedViewIsLeftAlone() {
        signIn("13800000003", "field123")
        StandIn.admin("break?match=GetUserLocationGroup")
        // The cast is needed so the fragment manager can be reached on the second screen built
        // from it.
        val screen = next(Robolectric.buildActivity(LoadingActivity::class.java).setup().get()) as FragmentActivity
        // waitFor is called with its default wait here.
        assertTrue(StandIn.waitFor { StandIn.texts(screen).contains(app.getString(R.string.get_config_fail)) })
        // a second screen whose view goes before its (slow) answer comes: nothing fails (on a
        // device an error no one handles ends the app)
        StandIn.admin("break?match=GetUserLocationGroup&delay=1000")
        // Any Rx error that reaches the global handler is collected here instead of being thrown.
        val failures = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { failures += it }
        try {
            val closed = Robolectric.buildActivity(screen.javaClass, screen.intent).setup().get()
            // Detaches the outworker fragment at once, while its delayed config request is still
            // in flight.
            closed.supportFragmentManager.run { beginTransaction().detach(fragments.first { it is OutworkerFragment }).commitNow() }
            // Pauses for three seconds, past the 1000 ms delay, so the late answer arrives after
            // the view is gone.
            StandIn.waitFor(3) { false }
        } finally {
            // Runs even if the steps fail, so the error handler does not leak into other tests.
            RxJavaPlugins.reset()
        }
        // Two requests, one from each screen, show that the detached screen did ask before its
        // view went.
        assertEquals(2, Regex("Qjw/GetUserLocationGroup").findAll(StandIn.log()).count())
        // The late answer to the closed view raised no error at all.
        assertEquals(listOf<Throwable>(), failures)
    }

    @Test
    fun locationWithProvidersOffIsReportedInTheFailureForm() {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers off, locate() emits a failed location rather than an error, and
        // from() turns it into the failure form.
        val report = OutworkerLocationRequest.from("10003", LocationClient(app).locate().blockingFirst())
        assertFalse(report.locationStatus)
        // The same reason text as the failure case in OutworkerRulesTest.
        assertEquals("location disabled", report.locationFailedReson)
    }

    @Test
    fun orderPushRaisesNotificationThatOpensOrdersTab() {
        signIn("13800000001", "admin123")
        // tag operations report back through JPushMessageReceiver
        val results = mutableListOf<JPushMessage>()
        // Collects every tag result the push module publishes, including results for other
        // requests.
        Push.pushResultObservable.subscribe { results.add(it) }
        app.push().subscribe("StoreTag_s1")
        // Waits for a success, error code 0, for exactly this one tag.
        assertTrue(StandIn.waitFor(5) { results.any { it.errorCode == 0 && it.tags == setOf("StoreTag_s1") } })
        // the SDK hands a custom message to the app as this broadcast
        app.sendBroadcast(Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.packageName).setPackage(app.packageName)
                .putExtra(JPushInterface.EXTRA_TITLE, "新订单").putExtra(JPushInterface.EXTRA_MESSAGE, "您有一个新订单")
                .putExtra(JPushInterface.EXTRA_EXTRA, """{"type":"order","data":"window.refresh()"}"""))
        // Shadowed so the notifications posted by the receiver can be read back.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(StandIn.waitFor(5) { notifications.allNotifications.isNotEmpty() })
        val shown = notifications.allNotifications
        // The one broadcast must raise exactly one notification.
        assertEquals(1, shown.size)
        assertEquals("新订单", shadowOf(shown[0]).contentTitle)
        assertEquals(R.mipmap.ic_launcher, shown[0].smallIcon.resId)
        // The intent saved in the notification's PendingIntent is the one that opens the app.
        val open = shadowOf(shown[0].contentIntent).savedIntent
        assertEquals("notification", open.getStringExtra("from"))
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        // Opening MainActivity with the "notification" extra selects the orders tab.
        assertTrue(StandIn.waitFor(5) { main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId == R.id.navigation_order })
    }

    @Test
    fun pushTagRetryWaitsForItsOwnAnswer() {
        val clock = TestScheduler()
        // Routes the computation scheduler to this test clock, so time-based retries move only
        // when the clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val asked = mutableListOf<Int>()
            // execute passes each request's number to this callback, and the callback records it.
            // The answer must quote that number.
            val done = Push.execute { asked += it }.test()
            // Answers the first request with a non-zero error code, which makes execute retry
            // instead of finishing.
            Push.pushResultObservable.onNext(JPushMessage(asked.last(), 6002, setOf()))
            // Three seconds of virtual time are enough for the retry to ask again.
            clock.advanceTimeBy(3, TimeUnit.SECONDS)
            // the retry asks again and waits for the answer to that request
            assertEquals(2, asked.size)
            // An answer to the first request alone does not complete the chain.
            done.assertNoValues()
            Push.pushResultObservable.onNext(JPushMessage(asked.last(), 0, setOf("StoreTag_s1")))
            // Only the success answer quoting the retry's own number completes the chain, with one
            // value.
            done.assertValueCount(1)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun payEntryWithoutWeChatAnswersUnpaid() {
        // A WeChat order passed as JSON in EXTRA_TEXT.
        val order = Intent().putExtra(Intent.EXTRA_TEXT, """{"appid":"wx1","prepayid":"p1"}""")
        val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java, order).setup().get()
        // Without WeChat the pay screen finishes at once instead of paying.
        assertTrue(pay.isFinishing)
        // RESULT_FIRST_USER with the message text is how the caller learns the order is unpaid.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(pay).resultCode)
        assertEquals(app.getString(R.string.install_or_update_wechat), shadowOf(pay).resultIntent.getStringExtra(Intent.EXTRA_TEXT))
        // The order-id form reports the same problem through a toast, as it has no caller waiting
        // for a result.
        val repair = Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent().putExtra("extra_orderId", "o1")).setup().get()
        assertTrue(repair.isFinishing)
        assertEquals(app.getString(R.string.install_or_update_wechat), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredSessionSignsInAgainThenRetries() {
        signIn("13800000002", "staff123")
        // Makes this mobile's session expire on StandIn, so the shop list's next call is answered
        // as unauthorised.
        StandIn.admin("expire?mobile=13800000002")
        val shops = Robolectric.buildActivity(SwitchingShopActivity::class.java).setup().get()
        assertTrue(StandIn.waitFor(20) { shadowOf(shops).peekNextStartedActivityForResult() != null })
        // The expiry toast is shown and the cached token is dropped before the sign-in screen
        // opens.
        assertEquals(app.getString(R.string.authorization_expires_please_login_again), (ShadowToast.getLatestToast().view as TextView).text)
        assertNull(Config.cache.get<Any>(Config.USER_TOKEN.name))
        signInOnScreen(shops, "13800000002", "staff123")
        // After signing in again, the shop list request is retried and its result is shown.
        assertTrue(StandIn.waitFor(20) { StandIn.texts(shops).any { it.contains("南山店") } })
        // The list holds exactly one shop for this account.
        assertEquals(1, shops.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }

    @Test
    fun sessionStillExpiredAfterTwoSignInsGivesUp() {
        val host = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        // A 401 response is fed straight into result(), so the app's handling of expiry can be
        // tested without any server.
        Observable.fromCallable { Response<List<Store>>(listOf(), "401", "", "expired", false) }.result(host) { }
        // Each time sign-in is cancelled, result() opens the account screen again, up to two
        // times.
        repeat(2) {
            assertTrue(StandIn.waitFor(10) { shadowOf(host).peekNextStartedActivityForResult() != null })
            val request = shadowOf(host).nextStartedActivityForResult
            assertEquals(AccountActivity::class.java.name, request.intent.component!!.className)
            shadowOf(host).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        }
        // A two-second pause that gives a third attempt time to appear.
        StandIn.waitFor(2) { false }
        // No third sign-in is started, so the chain gives up after two.
        assertNull(shadowOf(host).nextStartedActivityForResult)
    }
}
