/*
 * Shows a shared loading overlay while an RxJava Observable runs and hides it when the stream
 * ends. One variant adds the overlay to a whole container, and the other lays it over a single
 * view inside a ConstraintLayout. The overlay is inflated once and cached in a view tag under
 * loading_view_tag_id, so later subscriptions only toggle its visibility. Each operator chain
 * shows the overlay on subscribe and hides it on dispose, error or completion.
 */
package com.telvoto.telvoto.merchant.common.view

import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvoto.telvoto.merchant.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.common.hide
import rx.android.common.show

/**
 * Hiding runs on three paths (dispose, error and completion), so the overlay goes away however the
 * stream ends; repeated hides are harmless because hiding only changes visibility.
 */
fun <T> Observable<T>.loading(layout: ConstraintLayout, mask: Boolean = false): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
            .doOnLifecycle({ layout.createLoading(mask) }, { layout.hideLoading() })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { layout.hideLoading() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { layout.hideLoading() }
}

/**
 * Inflates on the first call per container and reuses the tagged view afterwards. Because mask is
 * read only at creation, a later call with a different mask keeps the first call's background.
 */
private fun ViewGroup.createLoading(mask: Boolean = false) {
    var loadingView = getTag(R.id.loading_view_tag_id) as? View
    if (loadingView == null) {
        loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, this, false)
        if (mask) {
            loadingView.setBackgroundColor(Color.argb(90, 0, 0, 0))
        }
        // Maximum z keeps the overlay drawn above every sibling whatever their add order or
        // elevation.
        loadingView.z = Float.MAX_VALUE
        // Swallow clicks so the views underneath can't be used while loading
        loadingView.setOnClickListener {}
        addView(loadingView)
        setTag(R.id.loading_view_tag_id, loadingView)
    }

    loadingView!!.show()
}

/**
 * Does nothing if no overlay was ever created for this container.
 */
private fun ViewGroup.hideLoading() {
    val loadingView = getTag(R.id.loading_view_tag_id) as? View
    loadingView?.hide()
}

fun <T> Observable<T>.loadingButton(view: TextView): Observable<T> {
    return loadingView(view)
}

/**
 * block gets true when the overlay is shown and false on each hide path, so callers can mirror the
 * loading state, for example to disable a control.
 */
fun <T> Observable<T>.loadingView(view: View, block: ((Boolean) -> Unit)? = null): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
            .doOnLifecycle({ view.createLoadingView(); block?.invoke(true) },
                    { view.hideLoadingView(); block?.invoke(false) })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { view.hideLoadingView(); block?.invoke(false) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { view.hideLoadingView(); block?.invoke(false) }
}

/**
 * The overlay goes into the parent layout, but the tag is stored on the covered view itself, so
 * each covered view gets its own overlay.
 */
private fun View.createLoadingView() {
    var loadingView = getTag(R.id.loading_view_tag_id) as? View
    if (loadingView == null) {

        // Rejects any view whose layout params are not ConstraintLayout params, since its
        // constraints are what place the overlay.
        val params = layoutParams as? ConstraintLayout.LayoutParams
                ?: throw IllegalAccessException("LoadingView is only support ConstraintLayout")
        val overlayParams = params.newLayoutParams()

        val layout = parent as ConstraintLayout
        loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, layout, false)
        loadingView.layoutParams = overlayParams
        // Swallow clicks so the covered view can't be used while loading
        loadingView.setOnClickListener { }
        layout.addView(loadingView)
        setTag(R.id.loading_view_tag_id, loadingView)
    }

    loadingView!!.show()
}

private fun View.hideLoadingView() {
    val loadingView = getTag(R.id.loading_view_tag_id) as? View
    loadingView?.hide()
}

/**
 * Builds a fresh params object with the same size, anchors, circle settings and listed margins, so
 * the overlay covers the same area as the original view; fields not copied here keep their
 * defaults.
 */
private fun ConstraintLayout.LayoutParams.newLayoutParams(): ConstraintLayout.LayoutParams {
    val params = ConstraintLayout.LayoutParams(this.width, this.height)
    params.leftToLeft = this.leftToLeft
    params.leftToRight = this.leftToRight
    params.rightToLeft = this.rightToLeft
    params.rightToRight = this.rightToRight
    params.topToTop = this.topToTop
    params.topToBottom = this.topToBottom
    params.bottomToTop = this.bottomToTop
    params.bottomToBottom = this.bottomToBottom
    params.baselineToBaseline = this.baselineToBaseline
    params.circleConstraint = this.circleConstraint
    params.circleRadius = this.circleRadius
    params.circleAngle = this.circleAngle
    params.startToEnd = this.startToEnd
    params.startToStart = this.startToStart
    params.endToStart = this.endToStart
    params.endToEnd = this.endToEnd
    params.goneLeftMargin = this.goneLeftMargin
    params.goneTopMargin = this.goneTopMargin
    params.goneRightMargin = this.goneRightMargin
    params.goneBottomMargin = this.goneBottomMargin
    params.goneStartMargin = this.goneStartMargin
    params.goneEndMargin = this.goneEndMargin
    params.marginStart = this.marginStart
    params.topMargin = this.topMargin
    params.marginEnd = this.marginEnd
    params.bottomMargin = this.bottomMargin
    return params
}
