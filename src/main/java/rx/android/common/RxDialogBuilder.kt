/*
 * Wraps the platform AlertDialog.Builder in a fluent API whose build() returns an
 * Observable<Boolean>. That Observable emits true on the positive button and false on cancel, and
 * completes on dismiss. All setters change one shared builder, so they must be called before
 * build() or show().
 */
package rx.android.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.R

class RxDialogBuilder(context: Context) {

    /**
     * Dialogs start non-cancelable unless cancelable(true) is called.
     */
    private val builder = AlertDialog.Builder(context).setCancelable(false)

    /**
     * Label for the positive button in build(); it defaults to the confirm string resource.
     */
    private var confirmText: CharSequence = context.getText(R.string.confirm)

    fun title(title: String) = apply { builder.setTitle(title) }

    fun title(title: Int) = apply { builder.setTitle(title) }

    fun message(message: String) = apply { builder.setMessage(message) }

    fun message(message: Int) = apply { builder.setMessage(message) }

    fun cancelable(cancelable: Boolean, listener: (() -> Unit)? = null) = apply {
        builder.setCancelable(cancelable)
        if (cancelable) {
            // The negative button calls cancel, which fires the cancel listener.
            builder.setNegativeButton(R.string.cancel, { d, _ ->
                d.cancel()
            })
        }
        builder.setOnCancelListener(DialogInterface.OnCancelListener {
            listener?.let { it.invoke() }
        })
    }

    fun confirm(confirm: String) = apply { confirmText = confirm }

    fun show() {
        // Shows the dialog without a stream; the positive button simply closes it.
        builder.setPositiveButton(R.string.confirm, { _, _ -> }).show()
    }

    /**
     * Each subscription shows the dialog; pressing positive emits true, then the automatic dismiss
     * completes the stream.
     */
    fun build() = Observable.create<Boolean> { emitter ->
        builder.setOnDismissListener({ emitter.onComplete() })
                .setOnCancelListener { emitter.onNext(false) }
                .setPositiveButton(confirmText, { _, _ ->
                    emitter.onNext(true)
                })
                .show()
    }.observeOn(AndroidSchedulers.mainThread())
}
