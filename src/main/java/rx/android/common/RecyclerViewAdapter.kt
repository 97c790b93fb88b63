package rx.android.common

import android.support.v7.widget.RecyclerView

abstract class RecyclerViewAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<VH>() {

    open var data: List<T>? = null

    override fun getItemCount() = data.size()

    var onItemClickListener: ((Int, T) -> Unit)? = null

    override fun onViewAttachedToWindow(holder: VH) {

        // The listener is set on attach and cleared on detach, so a detached view does not keep
        // invoking the adapter's callback.
        holder.itemView.setOnClickListener {

            // The position is read at click time and used to index data, so data must be non-null
            // when an item is clicked; a tap while the position is unknown is ignored.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener?.invoke(position, data!![position])
        }
    }

    override fun onViewDetachedFromWindow(holder: VH) {

        holder.itemView.setOnClickListener(null)
    }
}
