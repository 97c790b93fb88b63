/*
 * Wraps Android system services as Context extensions, giving results as booleans, lists, held
 * locks or RxJava Observables. The connectivity stream uses defer so that each subscription
 * registers its own network callback, and unregisters it once when that subscription ends. The
 * battery-optimization prompt reads the power manager's exemption state, shows a dialog, opens the
 * matching settings screen, and then reads the state again.
 */
package rx.android.common

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import io.reactivex.Observable
import rx.android.router.router

fun Context.startActivity(clazz: Class<out Activity>) {
    startActivity(Intent(this, clazz))
}


/**
 * Emits true on each onAvailable and false on each onLost for any network matching the request,
 * with no seeded value. Each callback refers to one network, so with Wi-Fi and mobile both up,
 * losing one emits false while the other still serves traffic.
 */
fun Context.networkConnected(): Observable<Boolean> = Observable.defer {
    // Held outside create so the dispose and complete handlers can reach the callback registered
    // for the subscriber; defer gives each subscription its own.
    var callback: ConnectivityManager.NetworkCallback? = null
    Observable.create<Boolean> {
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                it.onNext(false)
            }

            override fun onAvailable(network: Network) {
                it.onNext(true)
            }
        }
        val request =
                NetworkRequest.Builder().build()
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.registerNetworkCallback(request, callback)

    }.doOnDispose {
        // Unregistering a callback that is not registered throws IllegalArgumentException. The
        // null check and reset stop a second unregister for the same subscription.
        if (callback != null) {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.unregisterNetworkCallback(callback)
            callback = null
        }
    }.doOnComplete {
        if (callback != null) {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.unregisterNetworkCallback(callback)
            callback = null
        }
    }
}

fun Context.processName(): String?
{
    val mActivityManager= getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Returns null when the system gives no process list, and also when no entry has this
    // process's pid.
    val apps: List<ActivityManager.RunningAppProcessInfo>? = mActivityManager.runningAppProcesses ?: return null
    return apps?.firstOrNull {
        it.pid==Process.myPid()
    }?.processName
}

fun Context.isIgnoringBatteryOptimizations():Boolean

{
    return (getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
}

/**
 * Returns the installed packages whose names appear in pkgs, in the order getInstalledPackages
 * lists them. Repeated names count once. An empty list yields an empty result.
 */
fun Context.isInstallApp(pkgs:List<String>):List<PackageInfo>{
    val pkgSet=pkgs.toSet()
    return packageManager.getInstalledPackages(0).filter {
        pkgSet.contains(it.packageName)
    }
}

fun Context.isServiceRunning(clazz: Class<out Service>):Boolean{
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Only the first 100 running services are scanned, matched by class name alone.
    val list = activityManager.getRunningServices(100)
    return list.any {
        it.service.className==clazz.name
    }
}

/**
 * The partial wake lock times out after 60000 ms (1000*60) by default. If block returns true, the
 * lock is released at once. Otherwise the caller owns the returned lock and must release it, or
 * let the timeout expire.
 */
fun Context.wakeLock(tag:String,timeout:Long = 1000*60,block:(PowerManager.WakeLock)->Boolean):PowerManager.WakeLock{
    val mPowerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    val mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,tag)
    mWakeLock.acquire(timeout)
    if(block(mWakeLock)){
        mWakeLock.release()
    }
    return mWakeLock
}

/**
 * triggerTime is epoch milliseconds, since both branches treat it as RTC time. Below API 23 the
 * same PendingIntent serves as the alarm-clock show intent and as the operation.
 */
fun Context.alarm(triggerTime: Long, pendingIntent: PendingIntent){
    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Both branches read triggerTime as wall clock time.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
    }else{
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerTime,pendingIntent),pendingIntent)
    }
}

/**
 * On API 23 and above, when optimizations are not ignored, shows a non-cancellable dialog, then
 * opens the settings screen and emits the state read after returning. Otherwise emits true at
 * once.
 */
fun Context.checkIgnoringBatteryOptimizations():Observable<Boolean>{
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!isIgnoringBatteryOptimizations()) {
            dialog()
                    .message("请关闭本应用的电源优化")
                    .cancellable(false)
                    .build()
                    .flatMap {
                        router().action(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                .startForResult()
                                .map {
                                    // The result comes from a fresh read and not from the activity
                                    // result. Leaving the screen without exempting the app emits
                                    // false.
                                    isIgnoringBatteryOptimizations()
                                }

                    }
        } else {
            Observable.just(true)
        }
    } else {
        // Battery optimizations only exist from API 23.
        Observable.just(true)
    }
}
