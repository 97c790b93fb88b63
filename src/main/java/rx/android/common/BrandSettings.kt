package rx.android.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.reactivex.Observable
import rx.android.router.router

/**
 * Makers' own auto-start / background settings screens, by Build.MANUFACTURER.
 */
private val brandSettings = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        "meizu" to ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"))

/**
 * Explains why, then opens the maker's auto-start settings, or this app's details page when the
 * maker has none known or it is missing; emits true once the screen returns, false if declined.
 */
fun Context.showBrandSettings(): Observable<Boolean> = dialog()
        .message("为保证定位上报不被中断，请允许本应用自启动和后台运行")
        .confirm("去设置")
        .build()
        .flatMap { go ->
            if (!go) return@flatMap Observable.just(false)
            val brand = brandSettings[Build.MANUFACTURER.toLowerCase()]?.let { Intent().setComponent(it) }
            val postcard = if (brand?.resolveActivity(packageManager) != null) router(brand)
            else router().action(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).data(Uri.parse("package:$packageName"))
            postcard.startForResult().map { true }
        }
