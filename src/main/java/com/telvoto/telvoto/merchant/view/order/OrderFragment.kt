/*
 * Web page of orders that asks a host activity implementing SupportNewOrder to reload when shown
 * again after a new order and to reset its read time.
 */
package com.telvoto.telvoto.merchant.view.order

import android.os.Bundle
import android.view.View
import com.telvoto.telvoto.merchant.view.web.WebFragment

class OrderFragment : WebFragment() {

    private val supportNewOrder: SupportNewOrder? get() = activity as? SupportNewOrder

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        supportNewOrder?.resetReadTime()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden.not()) {
            if (supportNewOrder?.hasNewOrder == true) {
                reload()
            }
        }
        // Outside the visibility check, so the read time resets on both hide and show, after any
        // reload.
        supportNewOrder?.resetReadTime()
    }
}
