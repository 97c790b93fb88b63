/*
 * Plain data holder that Gson serializes with capitalized keys, carrying a mobile number, a
 * password and a verification code.
 */
package com.telvoto.telvoto.merchant.common.network.request

import com.google.gson.annotations.SerializedName

data class ResetPassword(@field:SerializedName(value = "Mobile") val mobile: String,
                         @field:SerializedName(value = "Password") val password: String,
                         @field:SerializedName(value = "VerifyCode") val verifyCode: String)
