/*
 * Context extensions that serve as entry points. Each router overload delegates to Router.with to
 * build a Postcard. goBack finishes an Activity, can set a result first, and applies the finish
 * animations stored in the Activity's intent extras.
 */
@file:JvmName("RouterKt")

package rx.android.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlin.reflect.KClass

fun Context.router(clazz: Class<out Any>): Postcard = Router.with(this, clazz)

fun Context.router(clazz: KClass<out Any>): Postcard = Router.with(this, clazz)

fun Context.router(url: String): Postcard = Router.with(this, url)

fun Context.router(intent: Intent): Postcard = Router.with(this, intent)

fun Context.router(): Postcard = Router.with(this, null)


/**
 * On a Context that is not an Activity, goBack does nothing.
 */
@JvmName("goBack")
fun Context.goBack(code: Int? = null, result: Intent? = null) {
    (this as? Activity)?.run {
        code?.let {
            setResult(it, result)
        }
        // A value of -1 marks a missing extra. The transition is overridden only when both
        // animations are present, and only after finish() so that it applies to the closing
        // transition.
        val enterAnim = intent.getIntExtra(Extras.FINISH_ENTER_ANIM.name, -1)
        val exitAnim = intent.getIntExtra(Extras.FINISH_EXIT_ANIM.name, -1)

        finish()

        if (enterAnim != -1 && exitAnim != -1) {
            overridePendingTransition(enterAnim, exitAnim)
        }

    }

}
