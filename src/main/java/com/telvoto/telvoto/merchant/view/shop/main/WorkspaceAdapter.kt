/*
 * Shows workspace menu entries as rows inflated from item_workspace, each with an icon loaded from
 * the entry's URL and its name.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.pojo.WorkspaceMenu
import rx.android.common.RecyclerViewAdapter
import rx.android.common.inflate

class WorkspaceAdapter : RecyclerViewAdapter<WorkspaceAdapter.ViewHolder, WorkspaceMenu>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): ViewHolder {
        return ViewHolder(viewGroup.inflate(R.layout.item_workspace))
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        // Data must be set before binding; the position indexes it directly.
        vh.bindData(data!![position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private val icon = itemView.findViewById<SimpleDraweeView>(R.id.icon)

        private val name = itemView.findViewById<TextView>(R.id.name)

        fun bindData(menu: WorkspaceMenu) {
            // Fresco loads the icon from the URL string.
            icon.setImageURI(menu.icoUrl)
            name.text = menu.name
        }
    }
}
