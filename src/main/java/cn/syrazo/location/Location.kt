package cn.syrazo.location

/**
 * One location fix. [code] 0 means success; otherwise [error] says why the fix failed.
 * [type] is the provider: 1 = GPS, 2 = network, 0 = none.
 */
data class Location(
        val code: Int,
        val type: Int,
        val longitude: Double,
        val latitude: Double,
        val accuracy: Float,
        val error: String? = null
) {
    companion object {
        const val TYPE_NONE = 0
        const val TYPE_GPS = 1
        const val TYPE_NETWORK = 2

        fun from(location: android.location.Location) = Location(
                0,
                if (location.provider == android.location.LocationManager.GPS_PROVIDER) TYPE_GPS else TYPE_NETWORK,
                location.longitude,
                location.latitude,
                location.accuracy
        )

        fun error(code: Int, error: String) = Location(code, TYPE_NONE, 0.0, 0.0, 0f, error)
    }
}
