/*
 * Runs the password-reset screen. It fills the phone field from the "phone" extra or from the
 * cached account, and links the SMS code button to the phone and verification fields. The confirm
 * button is enabled only while all three fields have text. On confirm, it sends a ResetPassword
 * request and returns RESULT_OK if the request succeeds. Every subscription stops at onDestroy
 * through the life stream.
 */
package com.telvoto.telvoto.merchant.view.account.reset

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView
import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.request.ResetPassword
import com.telvoto.telvoto.merchant.common.view.SMSVerifyCodeButton
import com.telvoto.telvoto.merchant.view.account.AccountInputView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import rx.android.cache.Cache
import rx.android.common.allNotNullOrEmpty
import rx.android.common.checkStringEmptyAndShowToast
import rx.android.common.isPhoneNumber
import rx.android.common.toast
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.extraString
import rx.android.router.goBack

class ResetPasswordActivity : AppCompatActivity() {

    /** 账号缓存 */
    private var accountCache by AccountCacheDelegate(cache = Config.cache, key = Config.ACCOUNT.name)
    /**
     * Takes precedence over the cached account when the screen is opened with a "phone" extra.
     */
    private val loginInputPhoneNumber: String? by extraString("phone")
    /**
     * Created when the activity is constructed, so every later subscription can end itself with
     * life.onDestroy().
     */
    private val life: Observable<Lifecycle.Event> = lifecycle.toObservable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        supportActionBar?.hide()

        // The extra is used as it is, without a format check. The cached account is used only when
        // it passes isPhoneNumber, so a cached non-phone account leaves the field empty.
        if (loginInputPhoneNumber != null) {
            findViewById<AccountInputView>(R.id.phoneNumber).setText(loginInputPhoneNumber)
        } else if (accountCache.isPhoneNumber()) {
            findViewById<AccountInputView>(R.id.phoneNumber).setText(accountCache)
        }

        findViewById<SMSVerifyCodeButton>(R.id.verificationButton).smsVerifyInputView = findViewById<AccountInputView>(R.id.verification).getEdit()
        findViewById<SMSVerifyCodeButton>(R.id.verificationButton).service = 3
        bindEvents()
    }

    private fun bindEvents() {
        findViewById<Button>(R.id.confirm).setOnClickListener { complete() }
        // Keeps the button's phone in step with every edit, so a code request uses the number
        // currently typed.
        findViewById<AccountInputView>(R.id.phoneNumber).onTextChange { findViewById<SMSVerifyCodeButton>(R.id.verificationButton).phone = it }
        findViewById<AccountInputView>(R.id.phoneNumber).editorNext { findViewById<SMSVerifyCodeButton>(R.id.verificationButton).requestImageVerify() }
        findViewById<AccountInputView>(R.id.verification).editorNext { findViewById<AccountInputView>(R.id.password).requestFocus() }
        findViewById<AccountInputView>(R.id.password).editorDone(findViewById<Button>(R.id.confirm))

        // Each text change re-evaluates all three fields, and the boolean goes straight to
        // setEnabled. For example, phone and code filled with an empty password gives false, and
        // the button stays disabled.
        arrayOf(
                findViewById<AccountInputView>(R.id.phoneNumber).textChangeObservable(),
                findViewById<AccountInputView>(R.id.verification).textChangeObservable(),
                findViewById<AccountInputView>(R.id.password).textChangeObservable()).allNotNullOrEmpty()
                .takeUntil(life.onDestroy())
                .subscribe(findViewById<Button>(R.id.confirm)::setEnabled)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
    }

    //check account.password.sms-code.
    private fun checkInputValid(): Boolean = checkStringEmptyAndShowToast(
            arrayListOf(
                    findViewById<AccountInputView>(R.id.phoneNumber).getText() to R.string.account_cannot_empty,
                    findViewById<AccountInputView>(R.id.verification).getText() to R.string.verify_cannot_empty,
                    findViewById<AccountInputView>(R.id.password).getText() to R.string.password_cannot_empty
            ))

    private fun complete() {
        // Re-checks the enabled state, so a call while the button is disabled sends nothing.
        if (!findViewById<Button>(R.id.confirm).isEnabled) return
        // Returns false when a field is empty, and the helper then shows that field's message.
        if (checkInputValid()) {
            // Argument order is phone, new password, then verification code.
            val body = ResetPassword(
                    findViewById<AccountInputView>(R.id.phoneNumber).getText(),
                    findViewById<AccountInputView>(R.id.password).getText(),
                    findViewById<AccountInputView>(R.id.verification).getText())
            // The result is dropped after onDestroy. It is delivered on the main thread because
            // the success and failure branches show toasts and finish the screen.
            Api.get().resetPassword(body)
                    .takeUntil(life.onDestroy())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (it.status) {
                            toast(R.string.reset_password_success_login_again)
                            goBack(Activity.RESULT_OK)
                        } else {
                            // A failed response without a message falls back to the generic
                            // unknown-error text.
                            toast(it.message ?: getString(R.string.unknown_error))
                        }
                    }
        }
    }

    /**
     * Backs accountCache. Reads try the in-memory configCache first and then the shared store,
     * whose value is JSON-decoded as a String.
     */
    private class AccountCacheDelegate(
            private val cache: Cache,
            private val key: String) : ReadWriteProperty<Any, String?> {

        // Reads the in-memory cache first, then falls back to the persisted JSON value and memoizes it
        override fun getValue(thisRef: Any, property: KProperty<*>): String? =
                if (cache.configCache.containsKey(key)) {
                    // A key stored with a null value returns null here without reaching the shared
                    // store.
                    cache.configCache[key] as String?
                } else {
                    // If the shared store has no entry, the result is null and nothing is
                    // memoized, so the next read checks the store again.
                    cache.share[key]?.let {
                        val value = cache.gson.fromJson<Any>(it, object : TypeToken<String>() {}.type) as String
                        cache.configCache[key] = value
                        value
                    }
                }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            // Writes go through cache.set only; this delegate does not update configCache itself.
            cache.set(key, value)
        }
    }
}
