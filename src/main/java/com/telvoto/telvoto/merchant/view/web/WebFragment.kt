/*
 * Shows one web page per home tab and loads it with query parameters from queries(), which default
 * to the stored token. Setting up the view connects JsApi to the page, the retry views to reload,
 * and navigation scripts for this tab's index. While the tab is visible it also takes over the
 * activity's back handling, and it gives that up when hidden or when the view is destroyed.
 */
package com.telvoto.telvoto.merchant.view.web

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.Observables
import com.telvoto.telvoto.merchant.common.web.JsApi
import com.telvoto.telvoto.merchant.common.web.SupportOnBackPressedDelegate
import com.telvoto.telvoto.merchant.common.web.TokenProperty
import com.telvoto.telvoto.merchant.common.web.WebOnBackPressedDelegate
import com.telvoto.telvoto.merchant.common.web.addJsBridge
import com.telvoto.telvoto.merchant.common.web.initSettings
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.view.main.SupportReload
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.common.hide
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable

/**
 * A home tab showing a web page. Arguments: "url" (String), "index" (the tab index whose
 * navigation JS it runs) and "js" (run once after the first page load).
 */
abstract class WebFragment : Fragment(), SupportReload {

    protected val token: UserToken? by TokenProperty(Config.cache, Config.USER_TOKEN.name)

    /**
     * Lifecycle events as a stream. Its onDestroy() ends the subscriptions that must not outlive
     * the fragment.
     */
    private val life = lifecycle.toObservable()

    private val backDelegate = WebOnBackPressedDelegate()

    private lateinit var web: WebView

    private lateinit var errorLayout: View

    private val url by lazy { arguments?.getString("url").orEmpty() }

    /**
     * Falls back to -1 when there are no arguments or no index.
     */
    private val index by lazy { arguments?.getInt("index", -1) ?: -1 }

    /** Query parameters added to the url on every load. */
    open fun queries(): Observable<Map<String, String>> = Observable.just(mapOf("token" to token?.token.orEmpty()))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_web, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        web = view.findViewById(R.id.web)
        errorLayout = view.findViewById(R.id.errorLayout)
        web.initSettings(defaultJs = arguments?.getString("js"), errorView = errorLayout)
        // activity!! requires the fragment to be attached here. The bridge may change navigation
        // but cannot close the screen.
        web.addJsBridge("\$android", JsApi(activity!!, canChangeNavigation = true, canClose = false))
        view.findViewById<View>(R.id.errorImg).setOnClickListener { reload() }
        view.findViewById<View>(R.id.refresh).setOnClickListener { reload() }
        // Only events for this tab's index that carry a script run. They are run on the main
        // thread, where the WebView must be used, and takeUntil ends the subscription when the
        // fragment is destroyed.
        Observables.navigation.takeUntil(life.onDestroy())
                .filter { it.first == index && it.second != null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { web.evaluateJavascript(it.second!!, null) }
        // A tab created hidden does not take the back key until onHiddenChanged shows it.
        setBackDelegate(!isHidden)
        reload()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        setBackDelegate(!hidden)
    }

    override fun onDestroyView() {
        // The back handler is cleared before the WebView goes away, so back presses no longer
        // reach a destroyed view.
        setBackDelegate(false)
        super.onDestroyView()
    }

    override fun reload() {
        errorLayout.hide()
        // Each reload asks queries() again and rebuilds the address from the original url
        // argument, so parameters never pile up. For example, url page.html with token abc loads
        // page.html?token=abc. An empty token still appends token= with no value.
        queries().takeUntil(life.onDestroy())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { params ->
                    web.loadUrl(Uri.parse(url).buildUpon()
                            .apply { params.forEach { (k, v) -> appendQueryParameter(k, v) } }
                            .build().toString())
                }
    }

    /**
     * Only a visible tab routes back presses to its WebView. Passing false clears the handler, but
     * only when the activity supports a back delegate.
     */
    private fun setBackDelegate(visible: Boolean) {
        (activity as? SupportOnBackPressedDelegate)?.onBackPressedDelegate =
                if (visible) ({ backDelegate.onBackPressed(web) }) else null
    }
}
