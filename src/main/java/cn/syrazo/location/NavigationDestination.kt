package cn.syrazo.location

/**
 * Where to navigate to; parsed by Gson from a page's showMap call.
 */
data class NavigationDestination(
        val name: String?,
        val latitude: Double,
        val longitude: Double,
        val address: String?
)
