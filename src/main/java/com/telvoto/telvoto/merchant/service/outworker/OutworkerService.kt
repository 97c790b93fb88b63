/*
 * Runs location reporting for one user as a foreground service. onStartCommand keeps a single
 * subscription in disposable and rebuilds it only when the user changes or the previous stream has
 * ended. reports() turns a five-minute timer into located, uploaded records. startOutworkerService
 * and stopOutworkerService pair the service with its guard job.
 */
package com.telvoto.telvoto.merchant.service.outworker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import cn.syrazo.location.LocationClient
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.config.property
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.OutworkerApi
import com.telvoto.telvoto.merchant.common.network.request.OutworkerLocationRequest
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Foreground service of an outworker: every [INTERVAL_MINUTES], while the configured days and
 * hours hold, gets a location and reports it (or the failure) with CreateUserLocationRecord.
 * Extras: "userId" (required), "from" ("guard" when restarted by OutworkGuardService).
 */
class OutworkerService : Service() {

    companion object {
        const val INTERVAL_MINUTES = 5L
        private const val NOTIFICATION_ID = 9866
        private const val CHANNEL_ID = "outworker"
    }

    /**
     * The filter in reports() reads this on every tick. A null config counts as outside the
     * configured time, so nothing is sent.
     */
    private val outworkerConfig by Config.OUTWORKER_CONFIG.property()

    private var disposable: Disposable? = null

    private var userId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first on every start, because a service launched through
        // startForegroundService must call it promptly, even when it then stops itself.
        startForeground(NOTIFICATION_ID, notification())
        val id = intent?.getStringExtra("userId")
        // A start with no user id, such as the system restarting this sticky service with a null
        // intent, keeps any current reporting. The service stops only when no user was ever set.
        if (id.isNullOrEmpty()) {
            if (userId == null) stopSelf()
            return START_STICKY
        }
        // disposable?.isDisposed != false is true when there is no subscription yet or it has been
        // disposed. In that case, or when the user id differs, the stream is rebuilt. A repeated
        // start for the same user with a live stream changes nothing.
        if (id != userId || disposable?.isDisposed != false) {
            userId = id
            disposable?.dispose()
            // Both handlers are empty. Failures within a tick are already dropped inside reports()
            // and do not end the timer.
            disposable = reports(id).subscribe({}, {})
        }
        return START_STICKY
    }

    private fun reports(userId: String): Observable<*> {
        val client = LocationClient(this)
        val api = Api.get(OutworkerApi::class)
        // The first tick fires at once (delay 0), then one every five minutes. concatMap runs one
        // locate-and-send at a time, so a slow tick delays the next one instead of overlapping it.
        // onErrorResumeNext turns a failed location or upload into an empty result so the timer
        // keeps running.
        return Observable.interval(0, INTERVAL_MINUTES, TimeUnit.MINUTES)
                .filter { outworkerConfig?.isInTime() == true }
                .concatMap { _ ->
                    client.locate()
                            .map { OutworkerLocationRequest.from(userId, it) }
                            .concatMap { api.sendUserLocation(it) }
                            .onErrorResumeNext(Observable.empty())
                }
    }

    private fun notification() = run {
        // Notification channels exist from Android O (API 26). Creating the same channel again
        // leaves the existing one unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.outworker), NotificationManager.IMPORTANCE_LOW))
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.outworker_location_valid)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.positioning))
                .setOngoing(true)
                .build()
    }

    override fun onDestroy() {
        // Disposing stops the timer, so no location or upload starts after the service is gone.
        disposable?.dispose()
        stopForeground(true)
        super.onDestroy()
    }
}

/** Starts location reporting for [userId] and the guard job that restarts it. */
fun Context.startOutworkerService(userId: String) {
    val intent = Intent(this, OutworkerService::class.java).putExtra("userId", userId)
    // From Android O a background app must use startForegroundService, which onStartCommand
    // honours by calling startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
    startOutworkGuardService()
}

/** Stops location reporting and its guard job. */
fun Context.stopOutworkerService() {
    // The guard job is stopped as well, so it is not left running after the service is stopped.
    stopService(Intent(this, OutworkerService::class.java))
    stopOutworkGuardService()
}
