/*
 * Contract for a host that flags whether a new order exists and can reset a read time.
 */
package com.telvoto.telvoto.merchant.view.order

interface SupportNewOrder {

    var hasNewOrder: Boolean

    fun resetReadTime()
}
