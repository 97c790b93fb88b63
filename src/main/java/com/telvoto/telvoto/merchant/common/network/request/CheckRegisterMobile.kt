/*
 * Gson request body sending a mobile number and its code as Mobile and VCode.
 */
package com.telvoto.telvoto.merchant.common.network.request

import com.google.gson.annotations.SerializedName

data class CheckRegisterMobile(
        @SerializedName("Mobile") val mobile: String,
        @SerializedName("VCode") val code: String
)
