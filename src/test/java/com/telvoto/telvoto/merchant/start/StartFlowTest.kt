/*
 * Robolectric tests of the launch gate and the account flows. The launch gate checks the version
 * and then goes on to sign-in or asks to update. The account flows are sign-in, registration
 * through the completion screen, password reset and the update download. They drive real screens
 * against StandIn. Verification codes are read back from StandIn.log, so askSms and smsCode can
 * type them as a person would. Tests that change StandIn's version or an account restore the seed
 * values afterwards. The @After step clears scheduler hooks and FileProvider's cache, so no test
 * sees another's state.
 */
package com.telvoto.telvoto.merchant.start

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import cn.com.syrazo.appupdate.util.AppVersionChecker
import com.telvoto.telvoto.merchant.BuildConfig
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.StandIn
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.view.ImageVerifyCodeDialog
import com.telvoto.telvoto.merchant.common.view.SMSVerifyCodeButton
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import com.telvoto.telvoto.merchant.view.account.AccountInputView
import com.telvoto.telvoto.merchant.view.account.AccountTabView
import com.telvoto.telvoto.merchant.view.account.AccountTextView
import com.telvoto.telvoto.merchant.view.account.completion.CompletionActivity
import com.telvoto.telvoto.merchant.view.account.login.LoginFragment
import com.telvoto.telvoto.merchant.view.account.reset.ResetPasswordActivity
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import com.telvoto.telvoto.merchant.view.main.MainActivity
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
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** The start gate and the account jobs (sign in, register with completion, reset password) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * StandIn is reset before each test, so changes a test makes, such as broken endpoints, do not
     * carry over.
     */
    @Before fun reset() { StandIn.reset() }

    @After fun plainSchedulers() {
        // Removes the TestScheduler that passwordRulesAndSmsCountdown installs, even when an
        // assertion fails.
        RxJavaPlugins.reset()
        // FileProvider keeps the folders of the test that first used it; the next test has its own
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * setup() plus visible() attaches and lays out the window, which the dialogs and text checks
     * need. A null intent gives the screen a default one.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls, intent).setup().visible().get()

    /** The intent [from] starts next (waiting for it). */
    private fun started(from: Activity): Intent {
        // Fails with the screen's name if it started nothing within waitFor's default wait.
        assertTrue("nothing started by $from", StandIn.waitFor { shadowOf(from).peekNextStartedActivity() != null })
        // Taking the intent also removes it, so a later call sees only newer starts.
        return shadowOf(from).nextStartedActivity
    }

    /**
     * Null when there is no toast yet or its view is not a TextView.
     */
    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun type(root: View, id: Int, text: String) = root.findViewById<AccountInputView>(id).setText(text)

    /** The last code of [kind] (SMS, IMG) the stand-in sent to [mobile]. */
    private fun code(kind: String, mobile: String): String =
            Regex("$kind $mobile (\\w+)").findAll(StandIn.log()).last().groupValues[1]

    /** Asks for an SMS code as a person does: the button, then the image captcha dialog with the code from the log. */
    private fun askSms(root: View, mobile: String) {
        root.findViewById<SMSVerifyCodeButton>(R.id.verificationButton).performClick()
        // Both must hold: the captcha dialog is showing, and StandIn has logged the image code for
        // this mobile, so the code can be read.
        assertTrue(StandIn.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.input) != null && "IMG $mobile" in StandIn.log() })
        val dialog = ShadowDialog.getLatestDialog()
        // Types the latest image code logged for this mobile, found by the "IMG <mobile> <code>"
        // pattern.
        dialog.findViewById<TextView>(R.id.input).text = code("IMG", mobile)
        dialog.findViewById<Button>(R.id.confirm).performClick()
    }

    /** The SMS code sent after [askSms]. */
    private fun smsCode(root: View, mobile: String): String {
        askSms(root, mobile)
        // The toast appears only after the image code was accepted and an SMS code was sent.
        assertTrue(StandIn.waitFor { toast() == "验证码已发送" })
        // A code that was sent disables the button for its countdown.
        assertFalse(root.findViewById<SMSVerifyCodeButton>(R.id.verificationButton).isEnabled)
        return code("SMS", mobile)
    }

    /**
     * "set" with only the account returns that account's record as JSON text, which later asserts
     * search for fields.
     */
    private fun serverAccount(mobile: String) = StandIn.admin("set?account=$mobile")

    @Test
    fun startGateGoesOnWhenUpToDateAndClosesOnRefusedForcedUpdate() {
        // the stand-in's version equals the app's: no dialog, on to sign-in
        val loading = open(LoadingActivity::class.java)
        // With no update to offer, the gate opens the account screen directly.
        assertEquals(AccountActivity::class.java.name, started(loading).component!!.className)

        // A forced update, so the dialog offers only leaving the app.
        StandIn.admin("set?version=9.9&force=1")
        // The version is restored in the finally block even if opening fails, because later tests
        // expect version 1.0.
        val gate = try {
            open(LoadingActivity::class.java).also { assertTrue(StandIn.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }) }
        } finally {
            StandIn.admin("set?version=1.0&force=0") // the shared stand-in's seed, for the other tests
        }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        // Refusing the forced update closes the gate.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        StandIn.waitFor(2) { false }
        assertTrue(gate.isFinishing)
        // Leaving must not go on to any other screen.
        assertNull(shadowOf(gate).nextStartedActivity)
    }

    @Test
    fun signInReachesHomeAndWrongPasswordStays() {
        val loading = open(LoadingActivity::class.java)
        val request = started(loading)
        val account = open(AccountActivity::class.java, request)
        // The only visible fragment of the account screen is the sign-in form.
        val login = account.supportFragmentManager.fragments.first { it.isVisible }.view!!
        type(login, R.id.phoneNumber, "13800000001")
        type(login, R.id.password, "wrong123")
        login.findViewById<Button>(R.id.login).performClick()
        assertTrue(StandIn.waitFor { toast() == "账号或密码错误" })
        // A wrong password shows the toast and keeps the account screen open.
        assertFalse(account.isFinishing)

        type(login, R.id.password, "admin123")
        login.findViewById<Button>(R.id.login).performClick()
        assertTrue(StandIn.waitFor { account.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        // A successful sign-in caches both the mobile and the user token.
        assertEquals("13800000001", Config.cache.get<String>(Config.ACCOUNT.name))
        assertEquals("王店长", Config.cache.get<UserToken>(Config.USER_TOKEN.name)!!.userName)
        // the account screen's result goes back to the launcher, which opens home and closes
        shadowOf(loading).receiveResult(request, Activity.RESULT_OK, null)
        // Only after this result does the launcher open home and finish itself.
        assertEquals(MainActivity::class.java.name, started(loading).component!!.className)
        assertTrue(loading.isFinishing)
    }

    @Test
    fun registerThroughCompletion() {
        val mobile = "13900000031"
        val account = open(AccountActivity::class.java)
        account.findViewById<AccountTabView>(R.id.accountTab).findViewById<View>(R.id.register).performClick()
        // A one-second pause that lets the tab switch and the fragment transaction run.
        StandIn.waitFor(1) { false }
        // After the switch, the visible fragment is the registration form.
        val register = account.supportFragmentManager.fragments.first { it.isVisible }.view!!
        type(register, R.id.phoneNumber, mobile)
        type(register, R.id.verification, smsCode(register, mobile))
        register.findViewById<Button>(R.id.nextStep).performClick()

        val request = started(account)
        val completion = open(CompletionActivity::class.java, request)
        type(completion.window.decorView, R.id.password, "shop1234")
        type(completion.window.decorView, R.id.shopName, "北城维修")
        type(completion.window.decorView, R.id.userName, "张三")
        completion.findViewById<View>(R.id.location).performClick()
        // The location field opens a platform AlertDialog, not the support one; its positive
        // button fills the field.
        assertTrue(StandIn.waitFor { ShadowDialog.getLatestDialog() is android.app.AlertDialog })
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.waitFor { completion.findViewById<AccountTextView>(R.id.location).getText().isNotBlank() })
        type(completion.window.decorView, R.id.address, "人民路1号")
        val complete = completion.findViewById<Button>(R.id.complete)
        // With password, shop name, user name, location and address all filled, the button is
        // enabled.
        assertTrue(complete.isEnabled)
        // an answer that is no API answer: the screen says so and stays
        StandIn.admin("break?match=NativeApp/Register")
        // The broken endpoint returns something that is not an API answer, which the screen shows
        // as a network error.
        complete.performClick()
        assertTrue(StandIn.waitFor { toast() == "网络异常" })
        assertFalse(completion.isFinishing)
        StandIn.admin("break?match=NativeApp/Register&off")
        complete.performClick()
        // The result is deliberately not asserted here; the next line fails showing the latest
        // toast if the screen did not finish.
        StandIn.waitFor { completion.isFinishing }
        assertTrue(toast(), completion.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(completion).resultCode)
        val created = serverAccount(mobile)
        // The new account holds the name and password typed on the completion screen.
        assertTrue(created, "\"UserName\":\"张三\"" in created && "\"Password\":\"shop1234\"" in created)

        shadowOf(account).receiveResult(request, Activity.RESULT_OK, null)
        // The completion result makes the account screen ask the user to sign in and switch to the
        // sign-in tab.
        assertTrue(StandIn.waitFor { toast() == "注册成功，请登录" })
        assertEquals(AccountTabView.TAB_LOGIN, account.findViewById<AccountTabView>(R.id.accountTab).tab)
    }

    @Test
    fun turnedAccountScreenShowsOneForm() {
        val controller = Robolectric.buildActivity(AccountActivity::class.java).setup()
        controller.get().findViewById<AccountTabView>(R.id.accountTab).findViewById<View>(R.id.register).performClick()
        StandIn.waitFor(1) { false }
        // Recreates the activity as a configuration change would, while the register tab is
        // showing.
        controller.recreate()
        StandIn.waitFor(1) { false }
        // After recreation only the sign-in form is visible, not both forms.
        assertEquals(listOf(LoginFragment::class.java), controller.get().supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass })
    }

    @Test
    fun smsCodeFailureFreesTheButtonAndEachMobileGetsItsImageCode() {
        val reset = open(ResetPasswordActivity::class.java, Intent().putExtra("phone", "13800000002"))
        val root = reset.window.decorView
        // Makes the SMS request fail after the image code is accepted.
        StandIn.admin("break?match=GetSmsVerifyCode")
        askSms(root, "13800000002")
        assertTrue(StandIn.waitFor { toast() == "网络异常" })
        // A failed request frees the button at once instead of starting a countdown.
        assertTrue(root.findViewById<SMSVerifyCodeButton>(R.id.verificationButton).isEnabled)
        // the captcha dialog shown again for another mobile fetches that mobile's image
        val dialog = ImageVerifyCodeDialog(reset)
        // The same dialog object is reused for a second mobile after cancelling the first.
        dialog.verify("13800000001")
        dialog.cancel()
        dialog.verify("13800000003")
        // The reused dialog fetches the image for the new mobile.
        assertTrue(StandIn.waitFor(5) { "IMG 13800000003" in StandIn.log() })
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        // Allows package installs, so a finished download can be passed to the installer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        // True once a showing update dialog contains the version line for the given version.
        val offered = { version: String -> StandIn.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && "新版本：$version" in StandIn.texts(it.window!!.decorView) } == true } }
        val upgrade = {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // the download's progress dialog closes when it ends
            assertTrue(StandIn.waitFor { ShadowDialog.getLatestDialog() !== dialog && !ShadowDialog.getLatestDialog().isShowing })
        }
        // The version is restored in the finally block, as in the start-gate test.
        val gate = try {
            // a version without a dot is newer than 1.0
            StandIn.admin("set?version=2")
            open(LoadingActivity::class.java).also { assertTrue(offered("2")) }
        } finally {
            StandIn.admin("set?version=1.0&force=0")
        }
        // a download that fails installs nothing
        StandIn.admin("break?match=/download/&status=404")
        // With the download answering 404, the progress dialog still closes.
        upgrade()
        // A failed download starts no install.
        assertNull(shadowOf(gate).nextStartedActivity)
        StandIn.admin("break?match=/download/&off")
        // parts compare as numbers: 1.10 is newer than 1.9; the download is handed to the installer
        StandIn.admin("set?version=1.10")
        try {
            // Checks 1.9 against StandIn's 1.10 directly. Compared as numbers, 10 is greater than
            // 9, whereas as text "1.10" sorts before "1.9".
            AppVersionChecker.newInstance(BuildConfig.EAI_KEY, BuildConfig.EAI_SECRET).checkVersion(gate, gate, "1.9") { }
            assertTrue(offered("1.10"))
        } finally {
            StandIn.admin("set?version=1.0&force=0")
        }
        upgrade()
        // A successful download starts the installer from the gate screen.
        val install = shadowOf(gate).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun resetPassword() {
        val mobile = "13800000002"
        val reset = open(ResetPasswordActivity::class.java, Intent().putExtra("phone", mobile))
        val root = reset.window.decorView
        // Types the SMS code that the reset screen itself requested for this mobile.
        type(root, R.id.verification, smsCode(root, mobile))
        type(root, R.id.password, "staff456")
        root.findViewById<Button>(R.id.confirm).performClick()
        assertTrue(StandIn.waitFor { reset.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(reset).resultCode)
        assertEquals("密码已重置，请重新登录", toast())
        assertTrue("\"Password\":\"staff456\"" in serverAccount(mobile))
        // Puts the seed password back for the other tests that sign in with this mobile.
        StandIn.admin("set?account=$mobile&Password=staff123")
    }

    @Test
    fun passwordRulesAndSmsCountdown() {
        val completion = open(CompletionActivity::class.java, Intent().putExtra("phone", "13900000032"))
        val password = completion.findViewById<AccountInputView>(R.id.password)
        val shopName = completion.findViewById<AccountInputView>(R.id.shopName)
        for ((text, error) in listOf("ab1" to "密码不能少于6位", "abcdefg" to "密码必须包含数字",
                "1234567" to "密码必须包含字母", "abc1234" to null)) {
            password.setText(text)
            // Moving focus into the field and then out to the shop name is what runs the check and
            // sets the error.
            password.getEdit().requestFocus()
            shopName.getEdit().requestFocus()
            // Each case lists its expected error, or null: "ab1" is too short, "abcdefg" has no
            // digit, "1234567" has no letter, and "abc1234" passes.
            assertEquals(text, error, password.getEdit().error?.toString())
        }

        // a code sent 15 s ago leaves the rest of the 60 s on the button, which then comes back
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // A code requested 15 seconds ago. The screen must resume the running countdown instead of
        // starting a fresh one.
        Config.cache[Config.LAST_REQUEST_SMS.name] = System.currentTimeMillis() - 15_000
        val reset = open(ResetPasswordActivity::class.java)
        val button = reset.findViewById<SMSVerifyCodeButton>(R.id.verificationButton)
        // Runs the tasks already due on the test clock, so the countdown takes its first step.
        clock.triggerActions()
        StandIn.waitFor(1) { false }
        assertFalse(button.isEnabled)
        val left = button.text.toString().removeSuffix("s").toLong()
        // About 45 seconds should remain. The range allows for real time passing before the screen
        // reads the clock.
        assertTrue(button.text.toString(), left in 40..45)
        // Advances to two seconds before the end; for example, 45 left means advancing 43.
        clock.advanceTimeBy(left - 2, TimeUnit.SECONDS)
        StandIn.waitFor(1) { false }
        assertEquals("2s", button.text.toString())
        assertFalse(button.isEnabled)
        // One more second brings the button back, with its original label.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        StandIn.waitFor(1) { false }
        assertTrue(button.isEnabled)
        assertEquals("获取验证码", button.text.toString())
    }
}
