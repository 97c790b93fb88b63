/*
 * Holds an OAuth token as parsed from JSON and tracks when it should be treated as expired.
 */
package com.syrazo.network

import com.google.gson.annotations.SerializedName

data class AccessToken(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: Long,
    @SerializedName("extra_Info")
    val extraInfo: String,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    val scope: String,
    @SerializedName("token_type")
    val tokenType: String
) {
    var expiresTime: Long? = null

    fun resetExpiresTime() {
        // expiresIn 7200 gives a deadline 7170 seconds from now, so renewal happens 30 seconds
        // early.
        this.expiresTime = System.currentTimeMillis() + (expiresIn - 30) * 1000
    }

    val isExpires: Boolean
        get() = System.currentTimeMillis() > (expiresTime ?: 0L)

}
