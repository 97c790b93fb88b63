/*
 * Gives the result delegate of an AppCompatActivity and throws IllegalAccessException for any
 * other Context.
 */
package rx.android.result

import android.content.Context
import android.support.v7.app.AppCompatActivity

object RxResult {
    fun with(context: Context): ResultDelegate {
        if (context !is AppCompatActivity)
            throw IllegalAccessException("the activity must be AppCompatActivity")
        return ResultDelegateFragment.get(context.supportFragmentManager)
    }
}
