/*
 * Drives the app's web screens, home tabs, QR scan screen and link router under Robolectric,
 * acting as a web page would and as the system would. Each test signs in first, then plays both
 * sides: helpers call the page's JavaScript interface and read back the JavaScript the app
 * evaluates, deliver permission answers, start the activities the app asked for and feed their
 * results back. The main looper only runs when idle() is called, so helpers idle after each step.
 * The Gallery shadow records images that are saved, so a test can check which files reached the
 * camera folder.
 */
package com.telvoto.telvoto.merchant.web

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.meiqia.meiqiasdk.activity.MQConversationActivity
import com.telvoto.telvoto.merchant.BuildConfig
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.StandIn
import com.telvoto.telvoto.merchant.common.CustomScheme
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.Observables
import com.telvoto.telvoto.merchant.common.config.showConfigInfo
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.Login
import com.telvoto.telvoto.merchant.common.view.qr.QRCodeView
import com.telvoto.telvoto.merchant.common.web.JsBridgeDelegate
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import com.telvoto.telvoto.merchant.view.account.mine.MineActivity
import com.telvoto.telvoto.merchant.view.code.QRCodeActivity
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import com.telvoto.telvoto.merchant.view.main.MainActivity
import com.telvoto.telvoto.merchant.view.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import rx.android.debug.ConfigInfoActivity
import java.io.File

/** Web screens, the `$android` bridge as pages call it, QR scan, chat, config info (issue 5). */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(shadows = [WebTest.Gallery::class])
class WebTest {
    /** The phone's gallery: keeps the images the app adds (legacy graphics can't decode a file for MediaStore). */
    @Implements(MediaStore.Images.Media::class)
    class Gallery {
        /**
         * The list lives in the companion, so it is shared by every test and by every instance of
         * the shadow; signIn clears it before each test.
         */
        companion object {
            val added = mutableListOf<File>()

            @JvmStatic @Implementation
            fun insertImage(cr: ContentResolver, imagePath: String, name: String, description: String?): String? {
                // Only the path is recorded; the file itself is read later, when tests check its
                // name, its length and its parent folder.
                added += File(imagePath)
                // The return value is null, not an image URI; the tests check only the recorded
                // file.
                return null
            }
        }
    }

    /**
     * A getter rather than a stored value, so each use fetches the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned in signIn and used to build expected URLs and answers, such as the token query
     * parameter and the userId in the tech tab's URL.
     */
    private lateinit var token: UserToken
    /**
     * The folder where tests expect saved long-press images to land.
     */
    private lateinit var camera: File

    @Before
    fun signIn() {
        // Clearing the recorded images here makes single() and count() in the tests see only the
        // current test's saves.
        StandIn.reset()
        Gallery.added.clear()
        // Blocks on the login's first emission; data!! makes the test fail at once if the login
        // returns no data.
        token = Api.get().login(Login("13800000001", "admin123")).blockingFirst().data!!
        // Screens read the signed-in user from this cache key, so it has to be set before any
        // activity is built.
        Config.cache[Config.USER_TOKEN.name] = token
        // the phone's camera pictures folder
        camera = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
    }

    /**
     * Runs the tasks that are queued on the main looper. Posted work, handler messages and results
     * only take effect after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through its creation and resume steps, so the web view has
     * already loaded its URL when this returns. The URL travels as a parcelable Uri extra, not as
     * a string.
     */
    private fun page(url: String, title: String? = null): WebActivity = Robolectric.buildActivity(WebActivity::class.java,
            Intent(app, WebActivity::class.java).putExtra("url", Uri.parse(url)).putExtra("title", title)).setup().get()

    /**
     * Every web screen and every tab fragment is expected to use the same R.id.web view.
     */
    private fun web(activity: Activity): WebView = activity.findViewById(R.id.web)

    /** What a page does: `window.$android.native(name, JSON.stringify({callbackId, params}))`. */
    private fun WebView.call(name: String, params: String = "null") {
        (shadowOf(this).getJavascriptInterface("\$android") as JsBridgeDelegate).native(name, """{"callbackId":"$name","params":$params}""")
        // The bridge call may post work to the main thread, so the looper is idled before the test
        // asserts anything.
        idle()
    }

    /** The page's answer: the JS the app evaluates, `window.$mobile.callback({callbackId, params})`. */
    private fun WebView.answer(name: String): String {
        // The callbackId is the bridge name (see call), so matching the quoted name picks out this
        // call's answer from other evaluated JavaScript.
        StandIn.waitFor(10) { shadowOf(this).lastEvaluatedJavascript?.contains("\"$name\"") == true }
        return shadowOf(this).lastEvaluatedJavascript
    }

    /**
     * params is inserted unquoted as raw JSON, so string answers must be passed already quoted,
     * e.g. "\"T2\"" gives params "T2".
     */
    private fun callback(name: String, params: String) = "window.\$mobile.callback({\"callbackId\":\"$name\",\"params\":$params})"

    /**
     * Peeks before taking, so each call consumes exactly one started intent. Calls must therefore
     * follow the order in which the app launched activities.
     */
    private fun started(activity: Activity): Intent {
        assertTrue("nothing started", StandIn.waitFor(10) { shadowOf(activity).peekNextStartedActivity() != null })
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Remembers the last request answered, so grant waits for a new request object (compared by
     * identity) and does not answer the same one twice.
     */
    private var answered: Any? = null

    /** The person allows what the system dialog asks. */
    private fun grant(activity: Activity) {
        assertTrue("no permission asked", StandIn.waitFor(10) { shadowOf(activity).lastRequestedPermission.let { it != null && it !== answered } })
        val request = shadowOf(activity).lastRequestedPermission
        answered = request
        // as the system's answer does, end the request in progress before delivering it
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // An IntArray of zeros means every permission is granted, because
        // PackageManager.PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        idle()
    }

    /** A decoded code reaches the scan view the way zxing's DecoderThread hands it over. */
    private fun decoded(scan: QRCodeActivity, text: String) {
        val view = scan.findViewById<QRCodeView>(R.id.qrView)
        // Reads the private resultHandler field of QRCodeView by reflection; if the field is
        // renamed, this helper throws.
        val handler = QRCodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        // The message uses the zxing_decode_succeeded id, and its object is a BarcodeResult that
        // wraps a QR_CODE Result with no raw bytes and no points. sendToTarget only queues it, and
        // the idle below delivers it.
        handler.obtainMessage(R.id.zxing_decode_succeeded, BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
        idle()
    }

    /**
     * Returns null when no toast has been shown or the toast has no TextView.
     */
    private fun toast() = (ShadowToast.getLatestToast()?.view as TextView?)?.text?.toString()

    @Test
    fun ordersTabLoadsItsPageAndNavigationToSwitchesTabs() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = home.findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = R.id.navigation_order
        idle()
        // Tab fragments are tagged by index: the orders tab is "home_tab_1" and the tech tab is
        // "home_tab_2".
        val orders = home.supportFragmentManager.findFragmentByTag("home_tab_1")!!.view!!.findViewById<WebView>(R.id.web)
        // The latest toast text is passed as the failure message, so an error toast shown in place
        // of the page appears in the report.
        assertEquals(toast(), "https://orders.example/app/orderlist?token=${token.token}", shadowOf(orders).lastLoadedUrl)
        // Opening the orders tab leaves the new-order flag unset.
        assertFalse(home.hasNewOrder)
        // the page switches to the shop tab, then back to orders with JS for the orders page
        orders.call("navigationTo", """{"index":0}""")
        assertEquals(R.id.navigation_shop, nav.selectedItemId)
        orders.call("navigationTo", """{"index":1,"js":"reloadList()"}""")
        assertEquals(R.id.navigation_order, nav.selectedItemId)
        assertEquals("reloadList()", shadowOf(orders).lastEvaluatedJavascript)
        // the page hides the bottom bar; back goes back inside the page
        orders.call("navigationShow", "false")
        assertNotEquals(View.VISIBLE, home.findViewById<View>(R.id.navigationLayout).visibility)
        // While the web view can go back, the activity's back press goes to the web view's history
        // instead of leaving the screen.
        shadowOf(orders).setCanGoBack(true)
        home.onBackPressed()
        assertEquals(1, shadowOf(orders).goBackInvocations)
        // the tech tab's page gets the user id
        nav.selectedItemId = R.id.navigation_tech
        idle()
        val tech = home.supportFragmentManager.findFragmentByTag("home_tab_2")!!.view!!.findViewById<WebView>(R.id.web)
        assertEquals("https://tech.example/?userId=${token.userId}", shadowOf(tech).lastLoadedUrl)
    }

    @Test
    fun webPageLoadsItsUrlWithTheTokenAndRetriesAfterAnError() {
        val page = page("https://h5.shop.example/app/about", "关于我们")
        val web = web(page)
        assertEquals("关于我们", page.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("https://h5.shop.example/app/about?token=${token.token}", shadowOf(web).lastLoadedUrl)
        // Fires the client's error callback for a URL. The page flag is returned as
        // isForMainFrame, which is what separates a failed subresource from a failed page. The
        // error argument is null.
        val failed = { url: String, page: Boolean -> shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = page
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null) }
        // an image that fails to load leaves the page as it is
        failed("https://h5.shop.example/img/none.png", false)
        idle()
        val error = page.findViewById<View>(R.id.errorLayout)
        // No error HTML was loaded into the web view for the failed subresource.
        assertNull(shadowOf(web).lastLoadData)
        assertNotEquals(View.VISIBLE, error.visibility)
        // the page fails to load: the error view shows, retry loads it again
        failed("https://h5.shop.example/app/about", true)
        idle()
        assertEquals(View.VISIBLE, error.visibility)
        page.findViewById<View>(R.id.refresh).performClick()
        assertNotEquals(View.VISIBLE, error.visibility)
        // signing in again reloads the page with the new token
        Config.cache[Config.USER_TOKEN.name] = token.copy(token = "T2")
        idle()
        assertEquals("https://h5.shop.example/app/about?token=T2", shadowOf(web).lastLoadedUrl)
        // the page asks for the location: the app asks the person, then answers the page
        var allowed: Boolean? = null
        // The callback records the allow flag. It is only set once grant delivers the permission
        // result.
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt("https://h5.shop.example") { _, allow, _ -> allowed = allow }
        grant(page)
        assertEquals(true, allowed)
        // back goes back in the page, then closes the screen
        shadowOf(web).setCanGoBack(true)
        page.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun bridgeMethodsAnswerThePage() {
        val page = page("https://merchant-h5.example")
        val web = web(page)
        web.call("token")
        // The token answer is the cached token as a JSON string.
        assertEquals(callback("token", "\"${token.token}\""), web.answer("token"))
        // this page may not switch the home tabs
        val navigation = Observables.navigation.test()
        web.call("navigationTo", """{"index":1}""")
        navigation.assertNoValues()

        web.call("open", """{"url":"https://h5.shop.example/app/about","title":"关于我们"}""")
        started(page).let {
            assertEquals(WebActivity::class.java.name, it.component!!.className)
            assertEquals("https://h5.shop.example/app/about", it.getParcelableExtra<Uri>("url").toString())
            assertEquals("关于我们", it.getStringExtra("title"))
        }
        web.call("showMine")
        assertEquals(MineActivity::class.java.name, started(page).component!!.className)
        web.call("showMap", """{"name":"一号店","latitude":30.25,"longitude":120.16,"address":"西湖路1号"}""")
        started(page).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The name is URI-encoded inside the parentheses, e.g. 30.25,120.16 gives
            // geo:30.25,120.16?q=30.25,120.16(name). The address does not appear in the URI.
            assertEquals("geo:30.25,120.16?q=30.25,120.16(${Uri.encode("一号店")})", it.dataString)
        }

        web.call("saveRecycleQrCode", """{"code":"R-0001","name":"一号店"}""")
        grant(page)
        assertEquals(callback("saveRecycleQrCode", "true"), web.answer("saveRecycleQrCode"))
        // single() fails unless exactly one image was saved. The saved file must be a non-empty
        // PNG.
        assertTrue(Gallery.added.single().let { it.name.endsWith(".png") && it.length() > 0 })

        web.call("logout")
        // Logging out removes the token from the cache.
        assertNull(Config.cache.get<UserToken>(Config.USER_TOKEN.name))
        started(page).let {
            assertEquals(LoadingActivity::class.java.name, it.component!!.className)
            // The flags are compared exactly, so any other flag on the intent makes this fail.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, it.flags)
        }
        // signed out: token opens sign-in and answers with the new token
        web.call("token")
        val signIn = started(page)
        assertEquals(AccountActivity::class.java.name, signIn.component!!.className)
        Config.cache[Config.USER_TOKEN.name] = token
        // The token is put back before the sign-in result is delivered, and the pending token call
        // is answered with it.
        shadowOf(page).receiveResult(signIn, Activity.RESULT_OK, null)
        assertEquals(callback("token", "\"${token.token}\""), web.answer("token"))

        web.call("close")
        assertTrue(page.isFinishing)
    }

    @Test
    fun scanQRCodeAnswersThePageWithTheScannedCode() {
        val page = page("https://guide.shop.example/guide")
        val web = web(page)
        // A scan request that gives the prefix and suffix a code must carry; the camera permission
        // is asked before the scan screen starts.
        web.call("scanQRCode", """{"type":0,"start":"R-","end":"#"}""")
        grant(page) // camera
        val request = started(page)
        val scan = Robolectric.buildActivity(QRCodeActivity::class.java, request).setup().get()
        decoded(scan, "R-42#")
        assertTrue(scan.isFinishing)
        // Hands the scan screen's result code and intent back to the page screen, as the system
        // would when the scan screen finishes.
        shadowOf(page).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        // With prefix "R-" and suffix "#", "R-42#" is reduced to "42" and answered as a JSON
        // array.
        assertEquals(callback("scanQRCode", "[\"42\"]"), web.answer("scanQRCode"))
    }

    @Test
    fun scanRulesKeepCodesWithThePrefixAndSuffixOnce() {
        // Continuous mode keeps the scan screen open across codes, and collected codes build up in
        // a list.
        val scan = Robolectric.buildActivity(QRCodeActivity::class.java, Intent(app, QRCodeActivity::class.java)
                .putExtra("type", QRCodeActivity.CONTINUOUS).putExtra("start", "R-").putExtra("end", "#")).setup().get()
        decoded(scan, "R-1#")
        for (wrong in listOf("X-2#", "R-3")) {
            ShadowToast.reset()
            decoded(scan, wrong)
            // "X-2#" lacks the prefix and "R-3" lacks the suffix; both show the error toast and
            // are not kept.
            assertEquals(scan.getString(R.string.qrcode_error), toast())
        }
        decoded(scan, "R-2#")
        decoded(scan, "R-3#")
        decoded(scan, "R-1#")
        // "R-1#" was already scanned, so the existing toast shows and the list keeps one "1".
        assertEquals(scan.getString(R.string.existing), toast())
        assertFalse(scan.isFinishing)
        // a code is removed from the list; a second row tapped before the list is laid out again is left
        val rows = scan.findViewById<RecyclerView>(R.id.list).let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.remove) } }
        rows[0].performClick()
        rows[1].performClick()
        scan.findViewById<Button>(R.id.complete).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // The result drops "1" and keeps "2" and "3"; the second tap, made before the list was
        // laid out again, removed nothing.
        assertEquals(arrayListOf("2", "3"), shadowOf(scan).resultIntent.getStringArrayListExtra("result"))
    }

    @Test
    fun fileChooserAsksForEachAcceptedTypeAndAnswersAnEmptyPick() {
        val page = page("https://h5.shop.example/app/about")
        val web = web(page)
        // Starts as an empty array, not null, so the assertNull below proves the callback was
        // actually called with null.
        var picked: Array<Uri>? = arrayOf()
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getAcceptTypes() = arrayOf("image/*", "video/*")
            override fun getMode() = MODE_OPEN
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        })
        grant(page)
        val chooser = started(page)
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("*/*", pick.type)
        assertEquals(listOf("image/*", "video/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // the picker answers OK without a file
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, Intent())
        idle()
        // An OK result without data is answered as null, not as an empty array.
        assertNull(picked)
    }

    @Test
    fun longPressOnAnImageSavesIt() {
        val page = page("https://h5.shop.example/app/about")
        val web = web(page)
        // One remote image URL and one inline data: URI; both must go through the same confirm,
        // permission and save path.
        for (image in listOf("https://h5.shop.example/img/u10001.png", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUg==")) {
            ShadowToast.reset()
            shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
            assertTrue(shadowOf(web).onLongClickListener.onLongClick(web))
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            grant(page)
            assertTrue(image, StandIn.waitFor { toast() == page.getString(R.string.save_success) })
        }
        // Both saves, one per loop pass, must be non-empty PNG files directly inside the camera
        // folder.
        assertEquals(2, Gallery.added.count { it.parentFile == camera && it.name.endsWith(".png") && it.length() > 0 })
    }

    @Test
    fun customerServiceOpensTheChatForTheSignedInUser() {
        val page = page("https://tech.example/")
        web(page).call("openCustomerService", """{"agent":"tech","message":"打印机坏了"}""")
        grant(page)
        val chat = Robolectric.buildActivity(MQConversationActivity::class.java, started(page)).setup().get()
        // The chat screen shows the requested agent, the signed-in user's id and the page's
        // message.
        assertTrue(StandIn.texts(chat).containsAll(listOf("客服：tech", "用户：${token.userId}", "我：打印机坏了")))
    }

    @Test
    @RoboConfig(qualifiers = "w360dp-h1600dp")
    fun configInfoShowsTheBuildConfigRows() {
        val page = page("https://h5.shop.example/app/about")
        // Gives the package a signature so the MD5 row has something to show.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("3082"))
        page.showConfigInfo()
        val info = Robolectric.buildActivity(ConfigInfoActivity::class.java, started(page)).setup().get()
        idle()
        // Labels and values both appear among the screen's texts, the version as name followed by
        // code in parentheses.
        assertTrue(StandIn.texts(info).containsAll(listOf("包名", BuildConfig.APPLICATION_ID, "版本",
                "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", "网关地址", BuildConfig.GATEWAY_ADDRESS, "签名 (MD5)")))
    }

    @Test
    fun customSchemeRoutesNativeWebAndOtherLinks() {
        val page = page("https://merchant-h5.example")
        val web = web(page)
        val client = shadowOf(web).webViewClient
        // http(s) stays in the page; native:// goes through the router; an unknown route is left alone
        assertFalse(client.shouldOverrideUrlLoading(web, "https://orders.example/app/orderlist"))
        assertTrue(client.shouldOverrideUrlLoading(web, "native://home?from=web"))
        started(page).let {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
            assertEquals("web", it.getStringExtra("from"))
        }
        // An unmatched native route returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, "native://nowhere"))
        // Other schemes are handed to the system as a view intent whose data is the whole URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"))
        assertEquals("tel:10086", started(page).dataString)
        // outside a page, http(s) opens the web screen; /replace closes the current screen
        assertTrue(CustomScheme(page).exec(Uri.parse("https://h5.shop.example/app/about")))
        assertEquals(Uri.parse("https://h5.shop.example/app/about"), started(page).getParcelableExtra<Uri>("url"))
        // The /replace path starts the home screen and also finishes the current screen.
        assertTrue(CustomScheme(page).exec(Uri.parse("native://home/replace")))
        assertEquals(MainActivity::class.java.name, started(page).component!!.className)
        assertTrue(page.isFinishing)
    }
}
