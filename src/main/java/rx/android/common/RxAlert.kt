/*
 * Presents a bottom sheet dialog as an Observable<Boolean> that emits true on confirm and false on
 * cancel, then completes when the dialog closes. Builder collects text and layout choices into one
 * Params object. Each subscription to build() creates a new RxAlert from those Params and shows
 * it. The constructor sets up the layout, fills whichever standard views it finds and ties the
 * dialog's listeners to the emitter. Disposing the subscription dismisses the dialog.
 */
package rx.android.common

import android.content.Context
import android.graphics.Color
import android.support.annotation.LayoutRes
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AppCompatDelegate
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.R

/**
 * 模态框
 */
class RxAlert(private val context: Context, private val params: Params, private val emitter: ObservableEmitter<Boolean>) {

    /**
     * One dialog per RxAlert, so one per subscription.
     */
    private val dialog = BottomSheetDialog(context)

    private val root: View
    private val title: TextView?
    private val content: ViewGroup?
    private val message: TextView?
    private val cancel: TextView?
    private val confirm: TextView?

    init {
        if (params.layout == null) {
            params.layout = R.layout.dialog_rx_default to this::defaultLayoutInit
        }
        dialog.setContentView(params.layout!!.first)
        // The design library's sheet container is required (!! throws if it is missing) and made
        // transparent so that the layout's own background shows.
        root = dialog.delegate.findViewById(R.id.design_bottom_sheet)!!
        root.setBackgroundColor(Color.TRANSPARENT)
        // Each of these views may be null because a custom layout need not contain it, and every
        // later use goes through ?.
        title = dialog.delegate.findViewById(R.id.rx_dialog_title)
        content = dialog.delegate.findViewById(R.id.rx_dialog_content)
        message = dialog.delegate.findViewById(R.id.rx_dialog_message)
        cancel = dialog.delegate.findViewById(R.id.rx_dialog_cancel)
        confirm = dialog.delegate.findViewById(R.id.rx_dialog_confirm)
        // This runs before the Params texts are applied, so title, message and button texts from
        // Params overwrite what the callback writes to those views.
        params.layout!!.second?.invoke(dialog.delegate)
        if (params.title != null) {
            title?.text = params.title
        } else {
            title?.visibility = View.GONE
        }
        message?.text = params.message
        if (params.contentLayout != null && content != null) {
            // The content view is inflated against the container for its layout params but not
            // attached, so the callback can set it up before addView.
            val view = LayoutInflater.from(context).inflate(params.contentLayout!!.first, content, false)
            params.contentLayout!!.second?.invoke(view)
            content.addView(view)
        }
        // Turning off cancelling blocks back press and outside taps, and also hides the cancel
        // button.
        dialog.setCancelable(params.cancellable)
        if (!params.cancellable) {
            cancel?.visibility = View.GONE
        }
        if (params.cancel != null) {
            cancel?.text = params.cancel
        }
        cancel?.setOnClickListener { dialog.cancel() }
        // Back, outside tap and the cancel button all go through cancel, which also dismisses, so
        // false is followed by completion.
        dialog.setOnCancelListener { emitter.onNext(false) }
        if (params.confirm != null) {
            confirm?.text = params.confirm
        }
        confirm?.setOnClickListener {
            // Emitting before dismiss ensures that true arrives ahead of onComplete from the
            // dismiss listener.
            emitter.onNext(true)
            dialog.dismiss()
        }
        dialog.setOnDismissListener { emitter.onComplete() }
        // Disposing the subscription closes the dialog.
        emitter.setCancellable { dialog.dismiss() }
    }

    fun show() {
        dialog.show()
    }

    /**
     * The default layout needs no extra view setup.
     */
    private fun defaultLayoutInit(delegate: AppCompatDelegate) {

    }

    /**
     * Null text fields keep whatever the layout itself shows.
     */
    class Params {
        var title: String? = null                                       //标题
        var message: String? = null                                     //提示信息
        var cancellable: Boolean = true                                 //可否取消
        var cancel: String? = null                                      //取消按钮文字
        var confirm: String? = null                                     //确认按钮文字
        /**
         * Pairs a layout resource with an optional callback that can find views through the dialog
         * delegate.
         */
        var layout: Pair<Int, ((AppCompatDelegate) -> Unit)?>? = null   //布局
        var contentLayout: Pair<Int, ((View) -> Unit)?>? = null         //content布局
    }

    class Builder(val context: Context) {
        /**
         * The same Params instance is reused by every subscription to build().
         */
        private val params = Params()

        fun title(title: String) = apply { params.title = title }

        fun title(title: Int) = apply { params.title = context.getString(title) }

        fun message(message: String) = apply { params.message = message }

        fun message(message: Int) = apply { params.message = context.getString(message) }

        fun cancellable(cancellable: Boolean) = apply { params.cancellable = cancellable }

        fun confirm(confirm: String) = apply { params.confirm = confirm }

        fun confirm(confirm: Int) = apply { params.confirm = context.getString(confirm) }

        fun cancel(cancel: String) = apply { params.cancel = cancel }

        fun cancel(cancel: Int) = apply { params.cancel = context.getString(cancel) }

        fun layout(@LayoutRes layout: Int, initViews: ((AppCompatDelegate) -> Unit)? = null) = apply { params.layout = layout to initViews }

        fun content(@LayoutRes layout: Int, initViews: ((View) -> Unit)? = null) = apply { params.contentLayout = layout to initViews }

        /**
         * Nothing is shown until subscription; the dialog is created on the subscribing thread,
         * and only downstream emissions are moved to the main thread.
         */
        fun build(): Observable<Boolean> = Observable.create<Boolean> {
            RxAlert(context, params, it).show()
        }.observeOn(AndroidSchedulers.mainThread())
    }

}
