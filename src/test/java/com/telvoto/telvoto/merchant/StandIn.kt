package com.telvoto.telvoto.merchant

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Test kit: talks to the stand-in server's admin endpoints and waits for the app's asynchronous work. */
object StandIn {
    fun admin(path: String, method: String = "POST"): String {
        val c = URL("http://127.0.0.1/__standin/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    fun reset() = admin("reset")

    fun log() = admin("log", "GET")

    /** Runs the main looper until [done] holds or [seconds] pass. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The texts a person sees on [activity]'s window. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
