/*
 * Plain data holder that Gson serializes with capitalized keys. It carries the typed image code,
 * the mobile number and an integer ServiceCategory that is written as a JSON number.
 */
package com.telvoto.telvoto.merchant.common.network.request

import com.google.gson.annotations.SerializedName

data class SmsVerifyCode(@field:SerializedName(value = "ImageVerifyCode") val imageVerifyCode: String,
                         @field:SerializedName(value = "Mobile") val mobile: String,
                         @field:SerializedName(value = "ServiceCategory") val serviceCategory: Int)
