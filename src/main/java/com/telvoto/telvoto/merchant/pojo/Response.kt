/*
 * Generic Gson envelope for API replies. Each field accepts either of two key spellings, so both
 * reply formats map onto this one type.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class Response<T>(
	@SerializedName("Data", alternate = ["data"]) val data: T,
	@SerializedName("ErrorCode", alternate = ["resCode"]) val code: String?,
	@SerializedName("ErrorDetail", alternate = ["resExtMsg"]) val detail: String?,
	@SerializedName("Message", alternate = ["resMsg"]) val message: String?,
	@SerializedName("Status", alternate = ["isSuccess"]) val status: Boolean
)
