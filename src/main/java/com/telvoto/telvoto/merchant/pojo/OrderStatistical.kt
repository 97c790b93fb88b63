/*
 * Gson model of order counts: orders on hand and orders handled today.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class OrderStatistical(
    @SerializedName("OnHandOrderCount") val pending: Int?,
    @SerializedName("TodayHandledOrderCount") val completed: Int?
)
