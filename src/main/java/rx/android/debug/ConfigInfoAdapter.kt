/*
 * A RecyclerView adapter binds each key/value pair to a row with name and value text views.
 */
package rx.android.debug

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import rx.android.R
import rx.android.common.RecyclerViewAdapter
import rx.android.common.inflate

class ConfigInfoAdapter : RecyclerViewAdapter<ConfigInfoAdapter.ViewHolder, Pair<String, String>>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int) =
            ViewHolder(viewGroup.inflate(R.layout.item_build_info))

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The non-null assertion requires data to be set before any bind.
        data!![position].apply {
            viewHolder.bind(first, second)
        }
    }

    /**
     * Both text views are found once, when the holder is created, and reused on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val value = itemView.findViewById<TextView>(R.id.value)

        fun bind(name: String, value: String) {
            this.name.text = name
            this.value.text = value
        }
    }
}
