/*
 * Entry points for building postcards from a class, a KClass, a registered url or an existing
 * intent. Each path goes through Postcard.builder, so the default transition applies. The url form
 * maps the host to a registered activity and copies the url and every query parameter into the
 * extras as strings.
 */
package rx.android.router

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlin.reflect.KClass

object Router {

    fun with(context: Context, clazz: Class<*>?): Postcard =
            Postcard.builder(context, clazz)

    fun with(context: Context, clazz: KClass<*>): Postcard =
            Postcard.builder(context, clazz.java)

    fun with(context: Context, url: String): Postcard {
        val uri = Uri.parse(url)
        val clazz = _Router.instance.getActivity(uri.host!!) //路由（必须先注册才能识别的到）
        if (clazz != null) {
            val postcard = Postcard.builder(context, clazz)
                    .with("url", url)
            uri.queryParameterNames?.forEach {
                postcard.with(it, uri.getQueryParameter(it) ?: "")
            }
            return postcard
        } else {
            throw IllegalArgumentException("Can not find '${uri.host!!}' class ")
        }
    }

    /**
     * No target class is set, so the component comes only from the given intent.
     */
    fun with(context: Context, intent: Intent): Postcard =
            Postcard.builder(context)
                    .intent(intent)

    fun builder(context: Context): RouterFactory = RouterFactory(context)

    fun release() = _Router.release()
}
