/*
 * Converts the server's location settings into an OutworkerConfig, returning null for users who
 * are not outworkers.
 */
package com.telvoto.telvoto.merchant.pojo

import com.google.gson.annotations.SerializedName

data class OutworkerConfigResponse(
    @SerializedName("cycleDays") val cycle:String?,
    @SerializedName("locationTimespan") val time: String?,
    @SerializedName("isLocationUser") val isOutworker:Boolean
){
    // Parses "start-end" time span into whole hours; any malformed data yields null
    fun toOutworkerConfig():OutworkerConfig?{
        if(!isOutworker)return null
        return try {
            // Non-numeric day entries are dropped rather than causing a failure, so "1,x,3" gives
            // [1, 3].
            val days = cycle!!.split(",").mapNotNull { it.toIntOrNull() }.toTypedArray()
            val times = time!!.split("-")
            // Only the hour before each colon is kept, so "08:30-17:45" yields start 8 and end 17.
            OutworkerConfig(times[0].split(":")[0].toInt(),times[1].split(":")[0].toInt(),days)
        }catch (e:Exception){
            null
        }
    }
}
