/*
 * A Gson-mapped advertisement record whose properties bind to capitalized JSON keys through
 * @SerializedName.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key absent from the payload leaves null. Prices are Doubles,
 * while times and several identifiers stay Strings. The var properties (hrefSysNo, HrefType,
 * AdType, endTime, prSalesVolume, status, openType) can be reassigned after parsing.
 */
data class Ad(
    @SerializedName("IsDelete") val isDelete : Int?,
    @SerializedName("PrOriginalPrice") val prOriginalPrice : Double?,
    @SerializedName("PrSalePrice") val prSalePrice : Double?,
    @SerializedName("PromotionType") val promotionType : Int?,
    @SerializedName("HrefSysNo") var hrefSysNo : String?,
    @SerializedName("HrefType") var HrefType : String?,
    @SerializedName("AdType") var AdType : Int?,
    @SerializedName("EndTime") var endTime : String?,
    @SerializedName("StartTime") val startTime : String?,
    @SerializedName("PrSalesVolume") var prSalesVolume : Int?,
    @SerializedName("Status") var status : Int?,
    @SerializedName("OpenType") var openType : Int?,
    @SerializedName("AdCode") val adCode : Int?,
    @SerializedName("SortNum") val sortNum : Int?,
    @SerializedName("AdHref") val adHref : String?,
    @SerializedName("ImgPath") val imgPath : String?,
    @SerializedName("AdName") val adName : String?,
    @SerializedName("AreaCode") val areaCode : Int?,
    @SerializedName("AdSysNo") val adSysNo : Int?,
    @SerializedName("SysNo") val sysNo : String?,
    @SerializedName("AddTime") val addTime : String?,
    @SerializedName("PutOnAreaCode") val putOnAreaCode : String?
)
