/*
 * Loads the intent's "url" into a WebView, always adding the stored login token as a "token" query
 * parameter. The heading comes from a "title" extra or from the url's own title parameter, and the
 * action bar is hidden when neither exists. A token stream reloads the page each time a token is
 * present, until the activity is destroyed. The error image and refresh control also reload the
 * page. Back presses go to the WebView delegate first.
 */
package com.telvoto.telvoto.merchant.view.web

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.google.gson.reflect.TypeToken
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.web.JsApi
import com.telvoto.telvoto.merchant.common.web.WebOnBackPressedDelegate
import com.telvoto.telvoto.merchant.common.web.addJsBridge
import com.telvoto.telvoto.merchant.common.web.initSettings
import com.telvoto.telvoto.merchant.pojo.UserToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.android.synthetic.main.activity_web.*
import rx.android.common.Optional
import rx.android.common.hide
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.goBack

class WebActivity : AppCompatActivity() {
    private val delegate = WebOnBackPressedDelegate()

    /**
     * Read on first use. A missing "url" extra throws, because both lookups are asserted non-null.
     */
    private val url by lazy { intent!!.getParcelableExtra<Uri>("url")!! }
    /**
     * An explicit "title" extra wins over the url's title parameter. If neither exists the value
     * is null.
     */
    private val pageTitle by lazy { intent!!.getStringExtra("title") ?: url.getQueryParameter("title") }

    // Emits the currently cached token first, then every later change of it
    private val loginStatusObservable = run {
        val cache = Config.cache
        val tokenKey = Config.USER_TOKEN.name
        // concat subscribes to the cache stream only after the current value has been emitted, so
        // a subscriber sees the present token before any later change. Optional carries a missing
        // token, because RxJava 2 rejects null items.
        Observable.concat(
                Observable.just(Optional<UserToken>(
                        if (cache.configCache.containsKey(tokenKey))
                            cache.configCache.get(tokenKey) as UserToken?
                        else {
                            val json = cache.share.get(tokenKey)
                            if (json != null) {
                                // The parsed token is kept in configCache so later reads skip JSON
                                // parsing. When no JSON is stored, nothing is cached, so the next
                                // read checks the shared store again.
                                val cached = cache.gson.fromJson<Any>(json, object : TypeToken<UserToken>() {}.type) as UserToken
                                cache.configCache.put(tokenKey, cached)
                                cached
                            } else {
                                null
                            }
                        })),
                cache.observable<UserToken>(tokenKey)
        )
    }

    private val lifeEvents = lifecycle.toObservable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        initWebView()
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // Clears the default action-bar title so that only tv_title shows text.
        title = ""
        if (pageTitle != null) {
            tv_title.text = pageTitle
        } else {
            supportActionBar?.hide()
        }
        web.loadUrl(buildQuery(url))
        // Emissions without a token are dropped, and takeUntil ends the subscription at onDestroy.
        loginStatusObservable.takeUntil(lifeEvents.onDestroy())
                .filter { it.value != null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    web.loadUrl(buildQuery(url))
                }
        errorImg.setOnClickListener {
            refresh()
        }
        refresh.setOnClickListener {
            refresh()
        }
    }

    private fun refresh() {
        web.loadUrl(buildQuery(url))
        errorLayout.hide()
    }

    private fun initWebView() {
        web.initSettings(errorView = errorLayout)
        web.addJsBridge("\$android", JsApi(this, false, true))
    }

    override fun onBackPressed() {
        // The activity exits when the delegate does not handle back, or whenever the error layout
        // is showing.
        if (!delegate.onBackPressed(web) || errorLayout.visibility == View.VISIBLE) {
            goBack()
        }
    }

    /**
     * These fields are initialised before token's delegate object below. They are read only when
     * token is accessed.
     */
    private val tokenKey = Config.USER_TOKEN.name

    private val cache = Config.cache

    // Reads the token from the in-memory cache, falling back to the persisted JSON
    private var token by object : ReadWriteProperty<Any, UserToken?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): UserToken? = if (cache.configCache.containsKey(tokenKey)) {
            cache.configCache.get(tokenKey) as UserToken?
        } else {
            val json = cache.share.get(tokenKey)
            if (json != null) {
                val cached = cache.gson.fromJson<Any>(json, object : TypeToken<UserToken>() {}.type) as UserToken
                cache.configCache.put(tokenKey, cached)
                cached
            } else {
                null
            }
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: UserToken?) {
            cache.set(tokenKey, value)
        }
    }

    private fun buildQuery(uri: Uri): String = uri.buildUpon().appendQueryParameter("token", token?.token.orEmpty()).build().toString()
}
