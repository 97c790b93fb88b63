package com.telvoto.telvoto.merchant.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.telvoto.telvoto.merchant.view.web.WebActivity
import rx.android.router.router

/**
 * Opens a URI inside the app: `native://<route>[/replace][?k=v]` through the router (a `/replace`
 * path closes the current screen), http(s) in the web screen, anything else by an ACTION_VIEW
 * intent. Schemes in [passThrough] are left to the caller (exec returns false).
 *
 * @return true when the URI was handled
 */
class CustomScheme(private val context: Context, private val passThrough: Array<String> = emptyArray()) {

    fun exec(uri: Uri): Boolean {
        val scheme = uri.scheme?.toLowerCase() ?: return false
        if (scheme in passThrough) return false
        return when (scheme) {
            "native" -> try {
                val postcard = context.router(uri.toString())
                if (uri.path == "/replace") postcard.replace() else postcard.start()
                true
            } catch (e: IllegalArgumentException) {
                false
            } catch (e: NullPointerException) {
                false
            }
            "http", "https" -> {
                context.router(WebActivity::class).with("url", uri).start()
                true
            }
            else -> try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri)
                        .apply { if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }
}
