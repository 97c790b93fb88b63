/*
 * Gson request body sending the last read time as the Long NewOrderTimestamp.
 */
package com.telvoto.telvoto.merchant.common.network.request

import com.google.gson.annotations.SerializedName

data class HaveNewOrderRequest(
        @SerializedName("NewOrderTimestamp") val lastReadTime:Long
)
