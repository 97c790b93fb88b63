/*
 * Polls shop statistics on a fixed interval once start is called with a shop set. An admin shop
 * polls amount totals, and any other shop polls order counts for its store id. Each response with
 * data is pushed into a BehaviorSubject, so a late subscriber still gets the latest value. Polling
 * ends on the lifecycle's destroy event, on a response with code 401, or on cancel.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.arch.lifecycle.Lifecycle
import android.content.Context
import com.telvoto.telvoto.merchant.BuildConfig
import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.common.network.Api
import com.telvoto.telvoto.merchant.common.network.authCheck
import com.telvoto.telvoto.merchant.common.network.request.OrderStatisticalRequest
import com.telvoto.telvoto.merchant.pojo.AmountStatistical
import com.telvoto.telvoto.merchant.pojo.OrderStatistical
import com.telvoto.telvoto.merchant.pojo.StoreInfo
import com.telvoto.telvoto.merchant.pojo.UserToken
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import rx.android.lifecycle.onDestroy

class StatisticalService(val context: Context, val life: Observable<Lifecycle.Event>) : IStatisticalService {

    private val token: UserToken? by CacheTokenProperty(Config.cache, Config.USER_TOKEN.name)

    override var shop: StoreInfo? = null

    override val amount: BehaviorSubject<AmountStatistical> = BehaviorSubject.create<AmountStatistical>()

    override val order: BehaviorSubject<OrderStatistical> = BehaviorSubject.create<OrderStatistical>()

    private var disposable: Disposable? = null

    override fun start() {
        // Drops any earlier poll first, so calling start again restarts polling instead of running
        // two timers.
        disposable?.dispose()
        if (shop != null) {
            // Polling stops once the server answers with code "401"
            if (shop!!.isAdmin) {
                // isAdmin is read only here, so a role change takes effect only after start is
                // called again; the first tick comes one interval after start.
                disposable = Observable.interval(BuildConfig.STATISTICAL_INTERVAL, TimeUnit.SECONDS)
                        .takeUntil(life.onDestroy())
                        .filter { shop != null }
                        .flatMap {
                            Api.get().getAmountStatistical()
                        }
                        .authCheck(context, showErrorToast = false)
                        .takeUntil { it.code == "401" }
                        .subscribe {
                            if (it.data != null)
                                amount.onNext(it.data)
                        }
            } else {
                disposable = Observable.interval(BuildConfig.STATISTICAL_INTERVAL, TimeUnit.SECONDS)
                        .takeUntil(life.onDestroy())
                        .filter { shop != null }
                        .flatMap {
                            // The store id is read on each tick, so setting another shop switches
                            // the request without a restart, and setting null skips ticks through
                            // the filter.
                            val id = shop!!.store.id
                            Api.get().getOrderStatistical(OrderStatisticalRequest(id))
                        }
                        .authCheck(context, showErrorToast = false)
                        .takeUntil { it.code == "401" }
                        .subscribe {
                            if (it.data != null)
                                order.onNext(it.data)
                        }
            }
        }
    }

    override fun cancel() {
        disposable?.dispose()
    }

    override fun isRunning(): Boolean {
        // False before the first start and after cancel.
        return disposable != null && !disposable!!.isDisposed
    }

}
