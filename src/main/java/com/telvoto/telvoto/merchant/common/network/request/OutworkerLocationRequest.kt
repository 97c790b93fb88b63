/*
 * Describes one location report for a user: success flag, location type, map type, coordinates,
 * accuracy and an optional failure reason. The error factory builds a failed report with zeroed
 * values. The from factory copies the fields off a Location.
 */
package com.telvoto.telvoto.merchant.common.network.request

import cn.syrazo.location.Location

data class OutworkerLocationRequest(
        /**
         * 用户id
         */
        val ssoId: String,
        /**
         * 定位成功（true)／失败（false)
         */
        val locationStatus: Boolean,
        /**
         * 定位类型
         */
        val locationType: Int,
        /**
         * 地图类型
         */
        val mapType: Int = 20,
        /**
         * 经度
         */
        val longitude: Double,
        /**
         * 纬度
         */
        val latitude: Double,
        /**
         * 误差值（int 型）
         */
        val offsetDistance: Int,
        /**
         * 上报定位失败原因
         */
        val locationFailedReson: String? = null
) {
    companion object {
        /**
         * Failed report: location type 0, map type 20, latitude, longitude and offset all zero,
         * and no failure reason.
         */
        fun error(id: String) =
                OutworkerLocationRequest(id, false, 0, 20, longitude = 0.0, latitude = 0.0, offsetDistance = 0)

        /**
         * Success is a code equal to 0. Any other code still carries the coordinates and the error
         * text. Accuracy is narrowed to Int with toInt.
         */
        fun from(id: String, location: Location) = with(location) {
            OutworkerLocationRequest(
                    id,
                    code == 0,
                    type,
                    20,
                    longitude = longitude,
                    latitude = latitude,
                    offsetDistance = accuracy.toInt(),
                    locationFailedReson = error
            )
        }
    }
}
