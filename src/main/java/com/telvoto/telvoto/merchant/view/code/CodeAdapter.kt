/*
 * Shows scanned code strings in a RecyclerView, each row numbered from 1 and carrying its own
 * remove button. add keeps the list free of exact duplicates and appends with an insert
 * notification. remove and clear change data and then refresh the whole list, so the row numbers
 * are redrawn.
 */
package com.telvoto.telvoto.merchant.view.code

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.telvoto.telvoto.merchant.R

class CodeAdapter : RecyclerView.Adapter<CodeAdapter.ViewHolder>() {
    val data = arrayListOf<String>()

    /**
     * Returns false and leaves the list unchanged when the exact string is already present; the
     * activity shows a message instead of scrolling in that case.
     */
    fun add(code: String): Boolean {
        if (data.contains(code)) {
            return false
        }
        data.add(code)
        notifyItemInserted(data.size - 1)
        return true
    }

    /**
     * A full refresh is used because the number of every later row shifts down by one; an
     * out-of-range index makes removeAt throw.
     */
    fun remove(index: Int) {
        data.removeAt(index)
        notifyDataSetChanged()
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CodeAdapter.ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_qr, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: CodeAdapter.ViewHolder, position: Int) {
        val item = data[position]
        // Positions start at zero but labels start at one, so the first row is labelled with 1.
        holder.bind(position + 1, item)
    }

    inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        private val index = itemView.findViewById<TextView>(R.id.index)
        private val text = itemView.findViewById<TextView>(R.id.text)

        init {
            // adapterPosition is read at click time, so the row removed is the one currently
            // shown, even after earlier removals shifted it; while it is unknown the tap is ignored.
            itemView.findViewById<View>(R.id.remove).setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) remove(adapterPosition) }
        }

        fun bind(index: Int, text: String) {
            this.index.text = "码$index"
            this.text.text = text
        }
    }
}
