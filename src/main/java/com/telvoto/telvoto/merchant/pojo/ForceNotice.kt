/*
 * Gson model that holds only a notice id, which may be null.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class ForceNotice(@SerializedName("NoticeId") val id: String?)
