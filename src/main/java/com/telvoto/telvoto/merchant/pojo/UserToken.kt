/*
 * Holds login identity and tokens mapped by Gson; expireTime, nextUrl, isOpenRegister and token
 * are var, so they can be changed in place.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class UserToken(
    @SerializedName("UserId") val userId: String,
    @SerializedName("UserName") val userName: String,
    @SerializedName("UserFaceImgUrl") val userAvatar: String?,
    @SerializedName("MobilePhone") val phone: String,
    @SerializedName("ExpireTime") var expireTime: Long,
    @SerializedName("NextUrl") var nextUrl: String?,
    @SerializedName("IsOpenRegister") var isOpenRegister: Boolean = true,
    @SerializedName("Token") var token: String,
    @SerializedName("MToken") val mToken: String
) {
    /**
     * Treats expireTime as epoch milliseconds, comparing it with the clock; a time equal to now
     * counts as expired.
     */
    fun isValid(): Boolean {
        return expireTime > System.currentTimeMillis()
    }
}
