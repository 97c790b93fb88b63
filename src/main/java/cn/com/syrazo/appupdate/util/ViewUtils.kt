/*
 * Builds AlertDialog confirmations that close on back press or on a touch outside. The overloads
 * chain from a message resource id to a string message and fill in R.string.ok and R.string.cancel
 * as the default button labels until the five-argument builder creates the dialog. The
 * six-argument version builds its own dialog and adds a caller listener for the negative button.
 * Dialogs are returned unshown, so callers must call show().
 */
package cn.com.syrazo.appupdate.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog

import cn.com.syrazo.appupdate.R

object ViewUtils {
    /**
     * Creates a dialog with a single OK button that only dismisses and no listener; the message is
     * a resource id.
     */
    fun newConfirmDialog(c: Context, message: Int): Dialog {
        val dialog = AlertDialog.Builder(c)
                .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
                .setMessage(message)
                .setCancelable(true)
                .create()
        // Applied after create() because it is a Dialog setting and not a builder option.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    fun newConfirmDialog(c: Context, message: Int, okListener: DialogInterface.OnClickListener): Dialog {
        return newConfirmDialog(c, message, R.string.ok, okListener)
    }

    /**
     * Resolves the message id to a string so the string overloads can build the dialog.
     */
    fun newConfirmDialog(c: Context, message: Int, @StringRes positive: Int, okListener: DialogInterface.OnClickListener): Dialog {
        return newConfirmDialog(c, c.getString(message), positive, okListener)
    }

    fun newConfirmDialog(c: Context, message: String, @StringRes positive: Int, okListener: DialogInterface.OnClickListener): Dialog {
        return newConfirmDialog(c, message, positive, R.string.cancel, okListener)
    }

    fun newConfirmDialog(c: Context, message: String, @StringRes positive: Int, @StringRes negative: Int, okListener: DialogInterface.OnClickListener): Dialog {
        val dialog = AlertDialog.Builder(c)
                .setPositiveButton(positive) { dialog, i ->
                    okListener.onClick(dialog, i)
                    dialog.dismiss()
                }
                .setNegativeButton(negative) { dialog, which -> dialog.dismiss() }
                .setMessage(message)
                .setCancelable(true)
                .create()
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    /**
     * Same as the five-argument builder, except that the negative button calls cancelListener
     * instead of only dismissing.
     */
    fun newConfirmDialog(c: Context, message: String, @StringRes positive: Int, @StringRes negative: Int, okListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener): Dialog {
        val dialog = AlertDialog.Builder(c)
                .setPositiveButton(positive) { dialog, i ->
                    okListener.onClick(dialog, i)
                    dialog.dismiss()
                }
                .setNegativeButton(negative, cancelListener)
                .setMessage(message)
                .setCancelable(true)
                .create()
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }
}
