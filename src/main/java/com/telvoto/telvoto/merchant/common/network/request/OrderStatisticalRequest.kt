/*
 * Request body holding one store id, StoreId, with no renaming annotation.
 */
package com.telvoto.telvoto.merchant.common.network.request

data class OrderStatisticalRequest(
        val StoreId: String
)
