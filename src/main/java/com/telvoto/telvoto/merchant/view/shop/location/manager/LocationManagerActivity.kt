/*
 * Shows one store's saved coordinates on an AMap map and lets the user move its marker by
 * long-pressing. onCreate forwards the MapView lifecycle, installs the handlers, then loads the
 * address through Mock.getStoreAddress. The loaded value is kept in storeAddress and passed to
 * setMapData, which fills the labels, centres the camera and places the marker. The confirm button
 * reads storeAddress, so it stays disabled until that load has delivered.
 */
package com.telvoto.telvoto.merchant.view.shop.location.manager

import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.TranslateAnimation
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.view.loading

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import rx.android.common.dialog
import rx.android.debug.log
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.router.goBack
import rx.android.router.annotation.Router

@Router("shop.location.manager")
class LocationManagerActivity : AppCompatActivity() {

  private val life = lifecycle.toObservable()
  /**
   * Falls back to an empty string when the extras or the "id" key are missing.
   */
  private val id: String by lazy { intent.extras?.getString("id") ?: "" }
  private val aMap: AMap by lazy { findViewById<MapView>(R.id.map).map }
  /**
   * Anchor (.5, .5) centres the icon on the coordinate instead of placing its bottom edge there.
   */
  private val markerOptions: MarkerOptions by lazy {
    MarkerOptions().draggable(true)
        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.drawable
            .ic_location_marker)))
        .anchor(.5f, .5f)
  }
  /**
   * Stays null until the first updateMarker call adds the marker; later calls move this same
   * instance.
   */
  private var marker: Marker? = null
  private lateinit var storeAddress: StoreAddress

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_location_manager)
    supportActionBar?.hide()
    findViewById<MapView>(R.id.map).onCreate(savedInstanceState)
    // Enabled in setMapData; a click before then would read the uninitialised lateinit
    // storeAddress and throw.
    findViewById<Button>(R.id.confirm).isEnabled = false
    initEvents()
    initMap()
    findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }
    // takeUntil drops the result if the activity is destroyed before the two-second timer fires.
    // observeOn is needed because Observable.timer emits on RxJava's computation scheduler, and
    // the views must be touched on the main thread.
    Mock.getStoreAddress(id)
        .takeUntil(life.onDestroy())
        .loading(findViewById<ConstraintLayout>(R.id.root), true)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          storeAddress = it
          setMapData(it)
        }
  }

  override fun onResume() {
    super.onResume()
    findViewById<MapView>(R.id.map).onResume()
  }

  override fun onPause() {
    findViewById<MapView>(R.id.map).onPause()
    super.onPause()
  }

  override fun onDestroy() {
    findViewById<MapView>(R.id.map).onDestroy()
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    findViewById<MapView>(R.id.map).onSaveInstanceState(outState)
  }

  override fun onBackPressed() = this.goBack()

  private fun initMap() {
    aMap.uiSettings.apply {
      isZoomControlsEnabled = false
      isRotateGesturesEnabled = false
    }
  }

  private fun initEvents() {
    findViewById<Button>(R.id.confirm).setOnClickListener {
      dialog()
          .title(storeAddress.name)
          .message("确定更新店铺坐标")
          .cancellable(true)
          .build()
          .subscribe {
            // Runs whenever the dialog emits, and only logs the marker's current position, which
            // is "null" if no marker was placed yet.
            log { "${marker?.position}" }
          }
    }
    // A long press before the data arrives adds the marker at the pressed point. setMapData then
    // slides it to the store location.
    aMap.setOnMapLongClickListener { updateMarker(it) }
  }

  private fun setMapData(info: StoreAddress) {
    findViewById<TextView>(R.id.name).text = info.name
    findViewById<TextView>(R.id.address).text = info.address
    findViewById<Button>(R.id.confirm).isEnabled = true
    val location = LatLng(info.latitude, info.longitude)
    // Zoom 18, with zero tilt and zero bearing, so the view looks straight down with north up.
    aMap.moveCamera(CameraUpdateFactory.newCameraPosition(
        CameraPosition(location, 18f, 0f, 0f)))
    updateMarker(location)
  }

  // First call places the marker; later calls move it with an animation
  private fun updateMarker(latLng: LatLng) {
      if (null == marker) {
        markerOptions.position(latLng)
        marker = aMap.addMarker(markerOptions)
      } else {
        // Slides the existing marker to the new point over 500 ms instead of adding a second
        // marker.
        marker!!.setAnimation(TranslateAnimation(latLng).apply { setDuration(500) })
        marker!!.startAnimation()
      }
  }

  object Mock {
    fun getStoreAddress(id: String) =
        Observable.timer(2, TimeUnit.SECONDS)
            .map {
              // Returns a fixed sample address with the requested id after a two-second delay.
              StoreAddress(id,
                  "示例商户档口",
                  "地址：示例路1号",
                  30.690760, 104.043478)
            }
  }

  data class StoreAddress(val id: String,
                          val name: String,
                          val address: String,
                          val latitude: Double,
                          val longitude: Double)


}
