/*
 * Walks a logged-in user through the outworker setup sequence and shows the user's name and phone.
 * The sequence is: fetch the outworker config, request notifications and permissions, start the
 * outworker service, then check battery optimization and brand settings. Each step pushes a Status
 * into the state subject. Two combineLatest subscriptions merge that status with the location
 * provider state to pick the info text and the status image. Logout asks for confirmation, calls
 * the logout API, stops the service, clears the cached user and config and finishes the activity.
 */
package com.telvoto.telvoto.merchant.view.outworker

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.OutworkerApi
import com.telvoto.telvoto.merchant.common.network.request.OutworkerConfigRequest
import com.telvoto.telvoto.merchant.pojo.OutworkerConfig
import com.telvoto.telvoto.merchant.pojo.UserToken
import com.telvoto.telvoto.merchant.service.outworker.startOutworkerService
import com.telvoto.telvoto.merchant.service.outworker.stopOutworkerService

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

import rx.android.common.LocationProvider
import rx.android.common.checkIgnoringBatteryOptimizations
import rx.android.common.dialog
import rx.android.common.notificationsEnabledRequest
import rx.android.common.showBrandSettings
import rx.android.common.toast
import rx.android.lifecycle.onDestroy
import rx.android.lifecycle.toObservable
import rx.android.permissions.PermissionResult
import rx.android.permissions.Permissions
import rx.android.router.annotation.Router

@Router("outworker")
class OutworkerFragment : Fragment() {
    /**
     * Each status carries the string resource id shown as the location info text, except while
     * POSITIONING with location off.
     */
    enum class Status(val value: Int) {
        GET_CONFIG(R.string.get_config),
        GET_CONFIG_FAIL(R.string.get_config_fail),
        CHECK_PERMISSION(R.string.check_permission),
        PERMISSION_DENIED(R.string.location_permission_denied),
        POSITIONING(R.string.positioning),
        NOT_IN_TIME(R.string.not_in_time),
        USER_NOT_OUTWORKER(R.string.not_outworker)
    }

    /**
     * Read and written through Config.cache, and dereferenced with !! in getConfig and
     * openService, so a user must already be cached when the view is created.
     */
    private var user: UserToken? by Config.cache.property<UserToken>(Config.USER_TOKEN.name)

    /**
     * Created in onViewCreated and released in onDestroyView, so its observable is usable only
     * between those two calls.
     */
    private lateinit var locationProvider: LocationProvider

    /**
     * The fragment's own lifecycle, not the view's, so network and permission subscriptions run
     * until the fragment is destroyed.
     */
    private val life = lifecycle.toObservable()

    /**
     * Because it starts at GET_CONFIG and replays its latest value, the view streams get a status
     * as soon as the location provider emits.
     */
    private val state = BehaviorSubject.createDefault(Status.GET_CONFIG)

    /**
     * Set in getConfig, read by openService's time check and cleared on logout.
     */
    private var outworkerConfig: OutworkerConfig? by Config.cache.property<OutworkerConfig>(Config.OUTWORKER_CONFIG.name)

    /**
     * Compared against a fixed value in checkBrandSettings to decide whether the brand settings
     * screen is shown.
     */
    private var brandSettingFlag: String? by Config.cache.property<String>("BRAND_SETTING_FLAG")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_outworker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The provider must exist before initViews subscribes to its observable.
        locationProvider = LocationProvider(context!!)
        locationProvider.init()

        initViews()

        // Each step of the chain starts the next one only on success, so a failure leaves the
        // screen on the matching status.
        getConfig()
    }

    override fun onDestroyView() {
        locationProvider.release()

        super.onDestroyView()
    }

    private fun initViews() {
        view!!.findViewById<TextView>(R.id.name).text = user?.userName
        view!!.findViewById<TextView>(R.id.phone).text = user?.phone

        // Both combined streams wait until state and the location provider have each emitted, and
        // end with the view;
        // while positioning with location off, the text asks the user to turn location on instead
        // of showing the status text.
        Observable.combineLatest(
            state,
            locationProvider.observable.map(LocationProvider.ProviderState::all),
            BiFunction<Status, Boolean, Int> { status, location ->
                if (status == Status.POSITIONING && !location) R.string.please_open_location else status.value
            }
        ).takeUntil(viewLifecycleOwner.lifecycle.toObservable().onDestroy()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            view!!.findViewById<TextView>(R.id.locationStateInfo).setText(it)
        }

        // For example, NOT_IN_TIME with location on maps to false and gives the invalid image;
        // only POSITIONING with every provider on gives the valid one.
        Observable.combineLatest(
            state,
            locationProvider.observable.map(LocationProvider.ProviderState::all),
            BiFunction<Status, Boolean, Boolean> { status, location -> status == Status.POSITIONING && location }
        )
            .map {
                if (it) R.drawable.outworker_location_valid else R.drawable.outworker_location_invalid
            }
            .takeUntil(viewLifecycleOwner.lifecycle.toObservable().onDestroy()).observeOn(AndroidSchedulers.mainThread()).subscribe {
                view!!.findViewById<ImageView>(R.id.locationStateImage).setImageResource(it)
            }

        view!!.findViewById<Button>(R.id.logout).setOnClickListener {
            logout()
        }
    }

    /**
     * Resets state first, so calling this again shows the fetching text until the response
     * arrives.
     */
    private fun getConfig() {
        state.onNext(Status.GET_CONFIG)

        Api.get(OutworkerApi::class)
            .outworkerConfig(OutworkerConfigRequest(user!!.userId))
            .takeUntil(life.onDestroy()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A false status flag and a request error both end in GET_CONFIG_FAIL, with no
                // retry.
                if (it.status) {
                    // The config is cached even when the user turns out not to be an outworker.
                    outworkerConfig = it.data?.toOutworkerConfig()

                    if (it.data!!.isOutworker) {
                        checkPermission()
                    } else {
                        state.onNext(Status.USER_NOT_OUTWORKER)
                    }
                } else {
                    state.onNext(Status.GET_CONFIG_FAIL)
                }
            }, { state.onNext(Status.GET_CONFIG_FAIL) })
    }

    /**
     * All three permissions, plus FOREGROUND_SERVICE on Android 9 and later, are requested in one
     * batch only after the notification request emits.
     */
    private fun checkPermission() {
        state.onNext(Status.CHECK_PERMISSION)

        val permission = arrayListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permission.add(Manifest.permission.FOREGROUND_SERVICE)
        }

        context!!.notificationsEnabledRequest()
            .flatMap {
                Permissions.with(context!!).requestPermissions(permission.toTypedArray())
            }
            .takeUntil(life.onDestroy()).subscribe { permissions ->
                if (permissions.all(PermissionResult::result)) {
                    // Every result must be granted; a single denial sets PERMISSION_DENIED and the
                    // service is not started.
                    openService()
                } else {
                    state.onNext(Status.PERMISSION_DENIED)
                }
            }
    }

    /**
     * POSITIONING is set before the service starts, so the view streams show positioning or the
     * turn-on-location hint.
     */
    private fun openService() {
        state.onNext(Status.POSITIONING)
        context!!.startOutworkerService(user!!.userId)

        // outworkerConfig was cached in getConfig before checkPermission ran; outside the
        // configured time the status is replaced by NOT_IN_TIME, but the service stays started.
        if (!outworkerConfig!!.isInTime()) {
            state.onNext(Status.NOT_IN_TIME)
        }

        // Runs whether or not the time check passed.
        checkBatterySettings()
    }

    /**
     * A cancelled dialog is filtered out, so neither the API call nor the cleanup happens; a
     * failed call only shows a network error toast.
     */
    private fun logout() {
        context!!.dialog()
            .message(R.string.confirm_logout)
            .cancellable(true)
            .build()
            .filter { it }
            .flatMap {
                // 上报退出登录接口
                Api.get().logout()
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .takeUntil(life.onDestroy()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // This runs only after the dialog is confirmed (the filter drops a cancel) and the
                // logout call emits, while the fragment lives. Clearing the cached user and config
                // means the next screen starts without them.
                context!!.stopOutworkerService()
                // Assigning null writes through the cache delegate, so the cleared values persist
                // beyond this fragment.
                user = null
                outworkerConfig = null
                activity!!.finish()
            }, { toast(R.string.network_error) })
    }

    /**
     * Every emission of the battery optimization check leads into checkBrandSettings.
     */
    private fun checkBatterySettings() {
        context!!.checkIgnoringBatteryOptimizations()
            .takeUntil(life.onDestroy())
            .subscribe {
                checkBrandSettings()
            }
    }

    private fun checkBrandSettings() {
        // brand settings are shown only once per flag value
        if (brandSettingFlag != 26591075.toString()) {
            brandSettingFlag = 26591075.toString()
            context!!.showBrandSettings().subscribe()
        }
    }
}
