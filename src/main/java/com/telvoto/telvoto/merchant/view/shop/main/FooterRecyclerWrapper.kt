/*
 * Wraps another list adapter and appends one optional footer row after its items. Item counts,
 * view types, holder creation and binding all split on the wrapped adapter's item count: positions
 * below it are passed to the wrapped adapter, and the one after it is the footer. Clicks are wired
 * on each attached holder and report the wrapped adapter's item.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import rx.android.common.RecyclerViewAdapter

class FooterRecyclerWrapper<VH : RecyclerView.ViewHolder, T>(private val adapter: RecyclerViewAdapter<VH, T>)
    : RecyclerViewAdapter<VH, T>() {

    private var footer: View? = null

    private val ITEM_TYPE_FOOTER = 1

    /**
     * The wrapped adapter's onCreateViewHolder always receives this type 0, whatever its own types
     * are.
     */
    private var ITEM_TYPE_ORIGIN = 0

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setFooterView(footer: View?) {
        this.footer = footer
    }

    /**
     * With 5 wrapped items and a footer set, the count is 6 and position 5 is the footer.
     */
    override fun getItemCount(): Int {
        return if (this.footer != null) {
            adapter.itemCount + 1
        } else {
            adapter.itemCount
        }
    }

    override fun onViewAttachedToWindow(holder: VH) {
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            // Only positions of the wrapped adapter are clickable; the footer and an unknown
            // position are ignored
            if (pos >= 0 && pos < adapter.data!!.size) {
                onItemClickListener?.invoke(pos, adapter.data!![pos])
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < adapter.itemCount) {
            ITEM_TYPE_ORIGIN
        } else {
            ITEM_TYPE_FOOTER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): VH {
        return if (type == ITEM_TYPE_ORIGIN) {
            adapter.onCreateViewHolder(parent, type)
        } else {
            // Reached only when a footer is set; the footer holder is cast to VH.
            FooterViewHolder(footer!!) as VH
        }
    }

    override fun onBindViewHolder(vh: VH, position: Int) {
        if (position < adapter.itemCount) {
            adapter.onBindViewHolder(vh, position)
        } else {
            Log.d("FooterRecyclerWrapper", "onBindViewHolder  footer ")
        }
    }
}
