/*
 * Tracks whether the GPS and network location providers are enabled, through a BehaviorSubject
 * that is seeded with the state read at construction. init registers a receiver for
 * provider-change broadcasts, and each broadcast pushes a fresh reading. release completes the
 * stream and unregisters the receiver. Call init before release, because unregistering a receiver
 * that was never registered throws.
 */
package rx.android.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class LocationProvider(private val context:Context) {

    /**
     * 各个定位器的状态, 只有在打开android定位开关的情况下, 才可能打开单个定位器的开关
     *
     * @property gps GPS定位
     * @property network 基站/WIFI 定位
     */
    data class ProviderState(val gps:Boolean,val network:Boolean){
        val all
        get() = gps&&network

        val any
        get()= gps||network
    }

    private val locationManager:LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val locationProviderObservable:BehaviorSubject<ProviderState> = BehaviorSubject.createDefault(getCurrState())
    /**
     * 该类被创建时会发出一个对等通道, 可直接获取当前的 ProviderSwitchState, 自调用 `.release()` 之后广播将不再监听
     */
    val observable:Observable<ProviderState> = locationProviderObservable

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both providers are read again rather than taking anything from the intent. Each
            // broadcast therefore emits the full state, which may equal the previous one.
            locationProviderObservable.onNext(getCurrState())
        }

    }

    /**
     * 初始化广播
     */
    fun init(){
        val intentFilter = IntentFilter()
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        context.registerReceiver(receiver,intentFilter)
    }

    /**
     * 落幕
     */
    fun release(){
        locationProviderObservable.onComplete()
        context.unregisterReceiver(receiver)

    }

    /**
     * 获取当前状态
     */
    fun getCurrState():ProviderState{
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return ProviderState(gps = gpsEnabled,network = networkEnabled)
    }

}
