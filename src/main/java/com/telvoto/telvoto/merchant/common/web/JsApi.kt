/*
 * Bridges web pages to native actions: QR scanning, opening web pages, getting a login token,
 * bottom navigation, logout, closing, saving a QR image, customer service and map navigation.
 * JavaScript interface calls run off the main thread, so UI work is either posted to the
 * main-looper handler or moved there with observeOn. The token is read and written through
 * TokenProperty on the shared Config.cache, so login and logout share one stored value. The
 * constructor flags canChangeNavigation and canClose decide whether navigationTo and close do
 * anything.
 */
package com.telvoto.telvoto.merchant.common.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.TextView

import cn.syrazo.location.Navigation
import cn.syrazo.location.NavigationDestination

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.QrUtil
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.Observables
import com.telvoto.telvoto.merchant.common.saveImage
import com.telvoto.telvoto.merchant.common.view.PrinterLayout
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.view.account.AccountActivity
import com.telvoto.telvoto.merchant.view.account.mine.MineActivity
import com.telvoto.telvoto.merchant.view.code.QRCodeActivity
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import com.telvoto.telvoto.merchant.view.web.WebActivity
import com.syrazo.ask.Ask

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

import rx.android.common.optional
import rx.android.common.toUri
import rx.android.permissions.Permissions
import rx.android.router.goBack
import rx.android.router.router

class JsApi(
        val context: Context,
        private val canChangeNavigation: Boolean = false,
        private val canClose: Boolean = false
) {

    /**
     * Bound to the main looper so that screen launches and navigation changes requested from
     * JavaScript run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Delegated so that every read and write goes through Config.cache under the USER_TOKEN name,
     * which token(), logout and openCustomerService all rely on.
     */
    var token: UserToken? by TokenProperty(Config.cache, Config.USER_TOKEN.name)

    @JavascriptInterface
    fun scanQRCode(req: ScanQRCodeRequest): Observable<List<String>> {
        // The dummy item exists only so that the router call inside flatMap runs after the switch
        // to the main thread.
        return Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    val postcard = context.router(QRCodeActivity::class)
                    postcard.with("type", req.type)
                    // The optional start and end extras are only added when the request carries
                    // them.
                    req.start?.let { postcard.with("start", it) }
                    req.end?.let { postcard.with("end", it) }
                    postcard.startForResult()
                }.map {
                    // Any non-OK result, such as a cancelled scan, yields an empty list rather
                    // than an error.
                    if (it.code == Activity.RESULT_OK) {
                        it.data!!.getStringArrayListExtra("result")
                    } else arrayListOf<String>()
                }
    }

    @JavascriptInterface
    fun open(data: OpenPageRequest) {
        val postcard = context.router(WebActivity::class)
                .with("url", data.url.toUri())
        data.title?.let { postcard.with("title", it) }
        postcard.start()
    }

    @JavascriptInterface
    fun token(): Observable<String> {
        // A local copy lets the null check smart-cast, because the delegated property could return
        // a different value on each read.
        val token = token
        if (token != null && token.isValid()) {
            return Observable.just(token.token)
        }
        // With no valid token, the login screen opens, and once it returns the property is read
        // again. The result code is not checked, so this emits an empty string if no token was
        // stored.
        return context.router(AccountActivity::class)
                .startForResult()
                .map {
                    this.token?.token ?: ""
                }
    }

    @JavascriptInterface
    fun navigationTo(req: NavigationToRequest) {
        // When canChangeNavigation is false the call is silently ignored. Otherwise the (index,
        // js) pair is emitted on the main thread.
        if (canChangeNavigation) handler.post {
            Observables.navigation.onNext(req.index to req.js)
        }
    }

    @JavascriptInterface
    fun showMine() {
        handler.post {
            context.router(MineActivity::class)
                    .start()
        }
    }

    @JavascriptInterface
    fun navigationShow(isShow: Boolean) {
        // This does nothing unless the hosting context implements SupportNavigationDelegate.
        if (context is SupportNavigationDelegate) {
            handler.post {
                context.navigationShow(isShow)
            }
        }
    }

    @JavascriptInterface
    fun logout() {
        handler.post {
            // Assigning null writes null through TokenProperty into the shared cache.
            token = null
            if (context is Activity) {
                handler.post {
                    // NEW_TASK together with CLEAR_TASK drops the whole back stack, so the loading
                    // screen becomes the only task.
                    context.router(LoadingActivity::class)
                            .flags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .start()
                }
            }
        }
    }

    @JavascriptInterface
    fun close() {
        // The call is ignored unless closing was enabled and the context is an Activity.
        if (canClose && context is Activity) {
            handler.post {
                context.goBack()
            }
        }
    }

    @JavascriptInterface
    fun saveRecycleQrCode(req: SaveRecycleQrCodeRequest): Observable<Boolean> {
        // The steps run in order: request the storage permission, build the bitmap only if it was
        // granted, then save it. The stream emits true only when a file results.
        return Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { Permissions.with(context).requestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) }
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // A denied permission or an exception while building the bitmap becomes an
                    // empty optional, so the caller gets false instead of a stream error.
                    try {
                        (if (it.result) createQrCodeBitmap(req.code, req.name) else null).optional()
                    } catch (e: Exception) {
                        (null as Bitmap?).optional()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { bitmap ->
                    if (bitmap.isNotNull) context.saveImage(bitmap.value!!, System.currentTimeMillis().toString() + ".png")
                    else Observable.just((null as File?).optional())
                }
                .map { it.isNotNull }
    }


    @JavascriptInterface
    fun openCustomerService(req: OpenService) {
        // Without a stored token, an empty id is passed.
        val id = token?.userId ?: ""
        Ask.open(context, id, req.agent, req.message)
    }

    @JavascriptInterface
    @Throws(Throwable::class)
    fun showMap(req: NavigationDestination) {
        Navigation(context).showNavigation(req)
    }

    private fun createQrCodeBitmap(code: String, name: String): Bitmap {
        // The layout is inflated without a parent, the QR image is encoded with size arguments 580
        // and 580, and the store name is filled in. The view is then returned as PrinterLayout's
        // contentBitmap.
        val root = LayoutInflater.from(context).inflate(R.layout.recycle_qrcode, null, false) as PrinterLayout
        root.findViewById<ImageView>(R.id.qrcode).setImageBitmap(QrUtil.encode(code, 580, 580))
        root.findViewById<TextView>(R.id.storeName).text = name
        return root.contentBitmap
    }

    data class SaveRecycleQrCodeRequest(
            val code: String,
            val name: String
    )

    data class OpenPageRequest(
            val url: String,
            val title: String?
    )

    /**
     * The type is forwarded as the "type" extra, and the nullable start and end are optional.
     */
    data class ScanQRCodeRequest(
            val type: Int,
            val start: String?,
            val end: String?
    )

    data class NavigationToRequest(
            val index: Int,
            val js: String?
    )

    data class OpenService(
            val agent: String,
            val message: String?
    )
}
