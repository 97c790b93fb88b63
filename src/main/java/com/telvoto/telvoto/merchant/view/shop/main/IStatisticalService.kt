/*
 * Describes a statistics poller: set the shop, call start, then read amount or order updates from
 * the streams; cancel stops polling.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import com.telvoto.telvoto.merchant.pojo.AmountStatistical
import com.telvoto.telvoto.merchant.pojo.OrderStatistical
import com.telvoto.telvoto.merchant.pojo.StoreInfo
import io.reactivex.Observable

interface IStatisticalService {
    var shop: StoreInfo?
    val amount: Observable<AmountStatistical>
    val order: Observable<OrderStatistical>
    fun start()
    fun cancel()
    fun isRunning(): Boolean
}
