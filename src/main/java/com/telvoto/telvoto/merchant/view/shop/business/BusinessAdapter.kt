/*
 * Binds each Business to a card with its name and a table whose rows show each child's name and
 * remark. Row views are pooled in tableItemCache, which all card holders of one adapter share.
 * Binding a card first strips every row after the first into the pool, then takes a pooled row or
 * inflates a new one for each child. Each row view keeps its holder in its tag so it can be found
 * again when removed.
 */
package com.telvoto.telvoto.merchant.view.shop.business

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TextView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.pojo.Business
import rx.android.common.RecyclerViewAdapter
import rx.android.common.inflate

class BusinessAdapter : RecyclerViewAdapter<BusinessAdapter.ViewHolder, Business>() {

    /**
     * Pool of detached rows; a row freed by one card can be reused by any other card.
     */
    private val tableItemCache = ArrayList<ViewHolder.TableItemViewHolder>()

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(viewGroup.inflate(R.layout.item_business))
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        vh.bind(data!![position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val name = itemView.findViewById<TextView>(R.id.businessTypeName)
        private val table = itemView.findViewById<TableLayout>(R.id.table)

        fun bind(data: Business) {
            name.text = data.name
            // Row 0 stays; every other row goes back to the cache
            for (i in 1 until table.childCount) {
                // Always index 1: each removal shifts the next row down, and the range is fixed at
                // the start; with four children, row 1 is taken three times.
                val row = table.getChildAt(1)
                val holder = row.tag as TableItemViewHolder
                table.removeView(row)
                recycleTableItem(holder)
            }
            // Null children add no rows, leaving only row 0.
            for (i in 0 until (data.children?.size ?: 0)) {
                getTableItem(table).apply {
                    bind(data.children!![i])
                    table.addView(itemView)
                }
            }
        }

        private fun getTableItem(viewGroup: ViewGroup): TableItemViewHolder {
            // Reuses the oldest pooled row and only inflates a new one when the pool is empty.
            if (tableItemCache.size > 0) {
                return tableItemCache.removeAt(0)
            }
            return createNewRow(viewGroup)
        }

        private fun recycleTableItem(item: TableItemViewHolder) {
            tableItemCache.add(item)
        }

        private fun createNewRow(viewGroup: ViewGroup): TableItemViewHolder {
            val view = viewGroup.inflate(R.layout.table_row_business_item)
            val holder = TableItemViewHolder(view)
            // bind relies on this tag to cast a removed row back to its holder.
            view.tag = holder
            return holder
        }

        inner class TableItemViewHolder(val itemView: View) {

            private val name = itemView.findViewById<TextView>(R.id.name)
            private val value = itemView.findViewById<TextView>(R.id.value)

            fun bind(data: Business) {
                name.text = data.name
                value.text = data.remark
            }
        }

    }
}
