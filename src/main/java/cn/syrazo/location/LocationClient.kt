/*
 * Turns Android's LocationManager into one location fix per subscription, as an Observable that
 * never errors. locate does all its work at subscribe time. It keeps the enabled GPS and network
 * providers and returns the newest last-known fix no older than maxAgeMillis. Otherwise it asks
 * each provider for one update on the main looper and emits the first that arrives. A timeout
 * gives a CODE_TIMEOUT result, and any exception becomes a CODE_NO_PERMISSION result.
 */
package cn.syrazo.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * Gets one location fix from Android's LocationManager: the freshest last-known fix if it is
 * recent enough, else a single update from the enabled providers, with a timeout that yields an
 * error [Location] (the stream never errors).
 */
class LocationClient(context: Context, private val timeoutSeconds: Long = 30, private val maxAgeMillis: Long = 60_000) {

    /**
     * Only the application context is kept, so the client holds no reference to the context passed
     * in.
     */
    private val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Permission is not checked up front; a SecurityException becomes an error Location instead.
     */
    @SuppressLint("MissingPermission")
    fun locate(): Observable<Location> = Observable.defer<Location> {
        val providers = try {
            // getProviders(true) lists only enabled providers; anything besides GPS and network is
            // dropped.
            manager.getProviders(true).filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
        } catch (e: SecurityException) {
            return@defer Observable.just(Location.error(CODE_NO_PERMISSION, e.message ?: "no permission"))
        }
        // With both providers off, the answer is an immediate CODE_NO_PROVIDER error, with no wait
        // for the timeout.
        if (providers.isEmpty()) return@defer Observable.just(Location.error(CODE_NO_PROVIDER, "location disabled"))
        // Example with maxAgeMillis 60000: a GPS fix 30 s old and a network fix 90 s old leave
        // only the GPS one; among several fresh fixes the latest time wins.
        val last = providers.mapNotNull { manager.getLastKnownLocation(it) }
                .filter { System.currentTimeMillis() - it.time <= maxAgeMillis }
                .maxByOrNull { it.time }
        if (last != null) return@defer Observable.just(Location.from(last))
        // Both providers report to one listener; the first fix completes the emitter, and take(1)
        // drops any later one.
        Observable.create<Location> { emitter ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: android.location.Location) {
                    emitter.onNext(Location.from(location))
                    emitter.onComplete()
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            // The main looper delivers the callbacks whatever thread subscribes.
            providers.forEach { manager.requestSingleUpdate(it, listener, Looper.getMainLooper()) }
            // Runs on completion, on dispose and when the timeout switches to its fallback, so
            // pending requests are removed.
            emitter.setCancellable { manager.removeUpdates(listener) }
        }.timeout(timeoutSeconds, TimeUnit.SECONDS, Observable.just(Location.error(CODE_TIMEOUT, "location timeout")))
                .take(1)
    }.onErrorReturn { Location.error(CODE_NO_PERMISSION, it.message ?: "location failed") }

    /**
     * Error values for Location.code, where 0 means success.
     */
    companion object {
        const val CODE_NO_PERMISSION = 12
        const val CODE_NO_PROVIDER = 13
        const val CODE_TIMEOUT = 14
    }
}
