/*
 * Sets up the app's libraries once per process, before any screen, from BuildConfig values: debug
 * flag, config cache, gateway client, router with its guards, Fresco, push, Ask, update checks,
 * area preload and WeChat. It also keeps the resumed activity in a static field so the Java
 * screens can reach it through getCurrentActivity.
 */
package com.telvoto.telvoto.merchant.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import cn.com.syrazo.appupdate.AppUpdate
import com.facebook.drawee.backends.pipeline.Fresco
import com.syrazo.ask.Ask
import com.syrazo.network.Network
import com.syrazo.push.Push
import com.telvoto.telvoto.merchant.BuildConfig
import com.telvoto.telvoto.merchant.common.config.AreaPreload
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.interceptor.AuthRouterGuard
import com.telvoto.telvoto.merchant.view.outworker.OutworkerFragment
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import rx.android.debug.Debug
import rx.android.router.Router
import rx.android.router.guards.PermissionGuards

open class BaseApplication : Application() {

    /** The program's start-up, before any screen. */
    override fun onCreate() {
        super.onCreate()
        Debug.enable = BuildConfig.DEBUG
        // before the first Api use: SessionTokenInterceptor reads Config.cache when built
        Config.init(this)
        Network.init(this).config {
            debug(BuildConfig.DEBUG)
            path(BuildConfig.GATEWAY_ADDRESS)
            id(BuildConfig.GATEWAY_CLIENT_ID)
            secret(BuildConfig.GATEWAY_CLIENT_SECRET)
        }
        // Router with AuthRouterGuard and PermissionGuards added in this order, and
        // OutworkerFragment registered as a route.
        Router.builder(this)
                .addGuard(AuthRouterGuard())
                .addGuard(PermissionGuards())
                .addFragment(OutworkerFragment::class.java)
                .build()
        Fresco.initialize(this)
        Push.init(this, BuildConfig.DEBUG)
        Ask.init(this, BuildConfig.MEIQIA_KEY)
        AppUpdate.init(this, BuildConfig.EAI_SERVICE_ADDRESS)
        AreaPreload.init()
        // The true argument makes the WeChat SDK check the app signature before the app id is
        // registered.
        WXAPIFactory.createWXAPI(this, BuildConfig.WECHAT_APP_ID, true).registerApp(BuildConfig.WECHAT_APP_ID)
    }

    // ---- other versions' Java screens: statics they call on AmpsApplication ----
    init {
        // Registered in the constructor, before onCreate, so the first activity's resume is
        // already recorded.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            // Identity check: if another activity resumed before this pause arrived, that activity
            // stays current.
            override fun onActivityPaused(activity: Activity) { if (currentActivity === activity) currentActivity = null }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        /**
         * Written only by the lifecycle callbacks on the main thread; it is null between a pause
         * and the next resume.
         */
        private var currentActivity: Activity? = null

        /** The resumed activity, null while the app is in the background. */
        @JvmStatic fun getCurrentActivity(): Activity? = currentActivity
    }
    // ---- end of the Java screens' section ----
}
