/*
 * Lists stores by name and address; each row's edit view opens LocationManagerActivity through the
 * router, passing that store's id. The holder keeps the last bound Store, so the click listener,
 * set once when the holder is built, uses whichever store the row shows at the time.
 */
package com.telvoto.telvoto.merchant.view.shop.location.list

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.pojo.Store
import com.telvoto.telvoto.merchant.view.shop.location.manager.LocationManagerActivity
import rx.android.common.RecyclerViewAdapter
import rx.android.common.inflate
import rx.android.router.router

class LocationShopsAdapter : RecyclerViewAdapter<LocationShopsAdapter.ViewHolder, Store>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(viewGroup.inflate(R.layout.item_location_shop, false))
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        vh.bindData(data!![position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val name = itemView.findViewById<TextView>(R.id.name)
        private val address = itemView.findViewById<TextView>(R.id.address)
        /**
         * Updated on every bind, so a recycled row's click follows its current store.
         */
        private var data: Store? = null

        fun bindData(data: Store) {
            this.data = data
            name.text = data.name
            address.text = data.address
        }

        /**
         * Runs after the property initializers above, so the holder is ready; data is only read on
         * click, after bindData has run.
         */
        init {
            itemView.findViewById<View>(R.id.edit).setOnClickListener {
                itemView.context.router(LocationManagerActivity::class)
                        .with("id", data!!.id)
                        .start()
            }
        }

    }
}
