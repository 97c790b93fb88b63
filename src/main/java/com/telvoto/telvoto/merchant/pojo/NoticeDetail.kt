/*
 * Gson model of a notice's text and metadata; every field is nullable, so absent JSON keys stay
 * null.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class NoticeDetail(
    @SerializedName("Author") val author: String?,
    @SerializedName("Context") val content: String?,
    @SerializedName("ShowData") val time: String?,
    @SerializedName("Title") val title: String?
)
