/*
 * Shows a bottom sheet that lists items, each labelled by a caller-supplied function, and reports
 * the item the user taps. Builder fills a Params object, and the constructor builds the whole
 * sheet from it in one pass: not hideable, transparent background, an optional cancel button and
 * title, and one inflated TextView per item. Tapping an item calls itemClickListener with its
 * index and element, then dismisses the dialog. observable() installs that listener and a dismiss
 * listener, so the chosen item is emitted and completion follows when the sheet closes; it shows
 * the dialog on subscription.
 */
package rx.android.common

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.R

class BottomPickerDialog<T>(
    params: Params<T>
) : DialogInterface {
    private val dialog = BottomSheetDialog(params.context).apply {
        setContentView(R.layout.dialog_bottom_picker)
        val design = delegate.findViewById<View>(R.id.design_bottom_sheet)
        // Runs later on the view's message queue, after this setup block has finished.
        design!!.post {
            BottomSheetBehavior.from(design).apply {
                isHideable = false
            }
            design.setBackgroundColor(Color.TRANSPARENT)
        }
        val cancel = delegate.findViewById<View>(R.id.cancel)!!
        setCanceledOnTouchOutside(params.canceledOnTouchOutside)
        // This flag only controls the cancel button's visibility and its click handler.
        if (params.cancelable) {
            cancel.show()
            cancel.setOnClickListener {
                cancel()
            }
        } else {
            cancel.hide()
        }
        val title = delegate.findViewById<TextView>(R.id.title)!!
        if (params.title != null) {
            title.text = params.title
            title.show()
        } else {
            title.hide()
        }
        val root = delegate.findViewById<ViewGroup>(R.id.content)!!
        val inflater = LayoutInflater.from(params.context)
        // Items appear in list order; data and nameGetter are lateinit, so building without
        // setData throws here.
        params.data.forEachIndexed { index, element ->
            inflater.inflate(R.layout.item_dialog_bottom_picker, root, false)
                .apply {
                    this as TextView
                    text = params.nameGetter(element)
                    setOnClickListener {
                        // The listener is read at tap time, so one set after construction, as
                        // observable() does, still applies.
                        itemClickListener?.invoke(index, element)
                        dismiss()
                    }
                }
                .let {
                    root.addView(it)
                }
        }
    }

    override fun dismiss() {
        dialog.dismiss()
    }

    override fun cancel() {
        dialog.cancel()
    }

    fun show() {
        dialog.show()
    }

    fun observable(): Observable<T> {
        return Observable.create<T> {
            // Each subscription replaces the dismiss and click listeners and shows the same dialog
            // again.
            dialog.setOnDismissListener { _ ->
                it.onComplete()
            }
            itemClickListener = { index, data ->
                it.onNext(data!!)
            }
            dialog.show()
        }.observeOn(AndroidSchedulers.mainThread())
    }

    internal var itemClickListener: ((index: Int, data: T) -> Unit)? = null

    class Builder<T>(private val context: Context) {
        /**
         * Every setter changes this one Params, so dialogs built twice from one Builder share the
         * same settings object.
         */
        private val p: Params<T> = Params(context)

        fun setData(data: List<T>, nameGetter: (data: T) -> String): Builder<T> {
            p.data = data
            p.nameGetter = nameGetter
            return this
        }

        fun title(title: String): Builder<T> {
            p.title = title
            return this
        }

        fun title(title: Int): Builder<T> {
            p.title = context.getString(title)
            return this
        }

        fun cancelable(cancelable: Boolean): Builder<T> {
            p.cancelable = cancelable
            return this
        }

        fun canceledOnTouchOutside(cancelable: Boolean): Builder<T> {
            p.canceledOnTouchOutside = cancelable
            return this
        }

        fun build(): BottomPickerDialog<T> {
            return BottomPickerDialog(p)
        }
    }

    class Params<T>(val context: Context) {
        lateinit var data: List<T>
        var title: String? = null
        /**
         * Defaults: cancel button shown, and touches outside the sheet do not close it.
         */
        var cancelable = true
        var canceledOnTouchOutside = false
        lateinit var nameGetter: (T) -> String
    }
}
