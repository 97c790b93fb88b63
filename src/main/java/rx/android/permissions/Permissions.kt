/*
 * Picks a delegate from the context. An AppCompatActivity gets a fragment, an Application gets an
 * activity, and any other context throws.
 */
package rx.android.permissions

import android.app.Application
import android.content.Context
import android.support.v7.app.AppCompatActivity

object Permissions {
    fun with(context: Context): PermissionDelegate = when (context) {
        is AppCompatActivity -> PermissionDelegateFragment[context.supportFragmentManager]
        is Application -> PermissionActivity[context]
        else -> throw IllegalAccessException("the activity must be AppCompatActivity")
    }
}
