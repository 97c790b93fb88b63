package cn.syrazo.location

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hands a destination to whatever map app handles a geo: URI.
 */
class Navigation(private val context: Context) {

    /**
     * @throws android.content.ActivityNotFoundException when no map app is installed
     */
    fun showNavigation(dest: NavigationDestination) {
        val label = dest.name ?: dest.address
        val query = "${dest.latitude},${dest.longitude}" + (label?.let { "(${Uri.encode(it)})" } ?: "")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${dest.latitude},${dest.longitude}?q=$query"))
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
