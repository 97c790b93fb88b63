/*
 * Plain data holder whose fields Gson writes to JSON under the server's key names, such as name as
 * LinkMan and areaId as AreaCode.
 */
package com.telvoto.telvoto.merchant.common.network.request

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName values set the wire keys, so renaming a property leaves the JSON unchanged.
 */
data class Register(@field:SerializedName(value = "LinkMan") val name: String,
                    @field:SerializedName(value = "Mobile") val mobile: String,
                    @field:SerializedName(value = "Password") val password: String,
                    @field:SerializedName(value = "MerchantName") val merchantName: String,
                    @field:SerializedName(value = "AreaCode") val areaId: String,
                    @field:SerializedName(value = "Street") val street: String)
