/*
 * A RecyclerView adapter for stores that marks one row as the current store. The current store is
 * kept in the shared cache through a delegate. Its row position is cached in currentIndex. That
 * position is recomputed each time data is replaced and updated on each click. A click stores the
 * item, redraws the old and new rows, and then notifies onItemSelectListener.
 */
package com.telvoto.telvoto.merchant.view.shop.switching

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.pojo.Store
import rx.android.common.RecyclerViewAdapter
import rx.android.common.inflate
import rx.android.common.setShow

class SwitchingShopAdapter:RecyclerViewAdapter<SwitchingShopAdapter.ViewHolder, Store>() {

    var onItemSelectListener:((Store)->Unit)?=null
    private var currentStore by AdapterCurrentStoreDelegate(Config.cache,Config.CURRENT_STORE.name)

    /**
     * Position of the row that shows the checkmark; -1 means no row is marked.
     */
    private var currentIndex=-1

    private fun updateCurrentIndex(){
        currentIndex=findIndex(currentStore)
    }

    /**
     * Stores are matched by id, not by object equality, and the first match wins. For example,
     * with ids [4, 7, 9] and a current id of 7, the result is 1. If data or item is null, or the
     * id is not found, the result is -1.
     */
    private fun findIndex(item:Store?):Int{
        return if(data==null||item==null){
            -1
        } else {
            var index=0
            for(s in data!!){
                if(s.id==item.id){
                    return index
                }
                index++
            }
            -1
        }
    }

    override var data: List<Store>?
        get() = super.data
        set(value) {
        super.data = value
        // The index is recomputed before the refresh so that the rebound rows mark the right
        // store.
        updateCurrentIndex()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(viewGroup.inflate(R.layout.item_switching_shop))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(position, data!![position])
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val phone = itemView.findViewById<TextView>(R.id.phone)
        private val address = itemView.findViewById<TextView>(R.id.address)
        private val checked = itemView.findViewById<View>(R.id.checked)

        fun bind(index:Int,store:Store){
            name.text=store.name
            phone.text=store.contactWay
            // Shows completeAddress when it is present, and falls back to address when it is null.
            address.text=store.completeAddress?:store.address

            checked.setShow(currentIndex==index)
        }
    }

    init {
        // The order matters. The item is persisted first, then the previously marked row is
        // redrawn to clear its checkmark, and then the new row is redrawn. The listener runs last,
        // after the selection is already saved.
        onItemClickListener = { position, item->
            currentStore=item
            if(currentIndex!=-1) {
                // When the index is -1, no row was marked before, so there is nothing to clear.
                notifyItemChanged(currentIndex)
            }

            currentIndex=position
            notifyItemChanged(currentIndex)

            onItemSelectListener?.invoke(item)
        }
    }

}
