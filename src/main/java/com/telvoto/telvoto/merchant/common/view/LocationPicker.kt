/*
 * Shows a three-level area picker and reports the choice through an Observable. The tree comes
 * from the cached Config.AREA list when it is non-empty, and otherwise from the server, whose
 * non-empty answer is cached. Each wheel lists the children of the item selected on the wheel to
 * its left. Confirm emits one Triple and completes; any other dismissal completes with no value.
 */
package com.telvoto.telvoto.merchant.common.view

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.property
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.pojo.Area
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Province / city / county picker: three linked wheels over the preloaded areas (Config.AREA),
 * fetched from the server when nothing is cached. Emits the picked levels on confirm and nothing
 * on cancel.
 */
class LocationPicker(private val context: Context) {

    private var area by Config.AREA.property()

    /**
     * Dialogs must be built on the main thread, and the fetch in areas() may deliver elsewhere, so
     * observation switches threads before pick runs.
     */
    fun show(): Observable<Triple<Area?, Area?, Area?>> = areas()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { list -> pick(list) }

    /**
     * A failed status yields an empty list that is not cached, so the next show() asks the server
     * again; the picker still opens, with empty wheels.
     */
    private fun areas(): Observable<List<Area>> = area?.takeIf { it.isNotEmpty() }?.let { Observable.just(it) }
            ?: Api.get().getArea().map { resp ->
                (if (resp.status) resp.data else null).orEmpty().also { if (it.isNotEmpty()) area = it }
            }

    private fun pick(provinces: List<Area>): Observable<Triple<Area?, Area?, Area?>> = Observable.create { emitter ->
        val wheels = List(3) { NumberPicker(context).apply { wrapSelectorWheel = false } }
        fun fill(level: Int, items: List<Area>) {
            val wheel = wheels[level]
            // Clearing the old labels first keeps a larger maxValue from indexing past a shorter
            // old label array.
            wheel.displayedValues = null
            wheel.minValue = 0
            // For 3 items the range is 0..2. For none it is 0..0, with one blank label and the
            // wheel disabled, so selected() gives null.
            wheel.maxValue = maxOf(items.size - 1, 0)
            wheel.displayedValues = if (items.isEmpty()) arrayOf(" ") else items.map { it.value }.toTypedArray()
            wheel.value = 0
            wheel.isEnabled = items.isNotEmpty()
            wheel.tag = items
        }
        fun items(level: Int) = @Suppress("UNCHECKED_CAST") (wheels[level].tag as List<Area>)
        fun selected(level: Int) = items(level).getOrNull(wheels[level].value)
        fill(0, provinces)
        fill(1, selected(0)?.children.orEmpty())
        fill(2, selected(1)?.children.orEmpty())
        wheels[0].setOnValueChangedListener { _, _, _ ->
            fill(1, selected(0)?.children.orEmpty())
            fill(2, selected(1)?.children.orEmpty())
        }
        wheels[1].setOnValueChangedListener { _, _, _ -> fill(2, selected(1)?.children.orEmpty()) }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            wheels.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        }
        val dialog = AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    emitter.onNext(Triple(selected(0), selected(1), selected(2)))
                    // The dismiss listener completes again afterwards; the emitter ignores that
                    // second completion.
                    emitter.onComplete()
                }
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener { emitter.onComplete() }
                .show()
        // Disposing the subscription closes a dialog that is still open.
        emitter.setCancellable { if (dialog.isShowing) dialog.dismiss() }
    }
}
