/*
 * Gson login request body writing the account and password as AccountId and Password.
 */
package com.telvoto.telvoto.merchant.common.network.request

import com.google.gson.annotations.SerializedName

data class Login(
        @SerializedName("AccountId")val account: String,
        @SerializedName("Password") val password: String
)
