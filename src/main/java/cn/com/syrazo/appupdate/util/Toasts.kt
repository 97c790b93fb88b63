/*
 * Shows short centered toasts through one cached Toast, so each message replaces the text of the
 * previous one instead of queuing.
 */
package cn.com.syrazo.appupdate.util

import android.content.Context
import android.support.annotation.StringRes
import android.view.Gravity
import android.widget.Toast

object Toasts {
    private var toast: Toast? = null

    fun show(c: Context?, @StringRes message: Int) {
        if (c == null) return
        show(c, c.getString(message))
    }

    fun show(c: Context?, message: String) {
        if (c == null) return
        // The toast is created with the first non-null context and reused after that.
        if (toast == null)
            toast = Toast.makeText(c, message, Toast.LENGTH_SHORT)
        toast!!.setGravity(Gravity.CENTER, 0, 0)
        toast!!.setText(message)
        toast!!.setDuration(Toast.LENGTH_SHORT)
        toast!!.show()
    }
}
