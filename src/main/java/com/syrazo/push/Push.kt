/*
 * Wraps JPush setup and turns its callback-style operations into single-result Rx streams. execute
 * runs an operation under a fresh sequence number, then waits on the shared subject that
 * PushMessageReceiver feeds, matching results by sequence and retrying with a delay on a nonzero
 * error code.
 */
package com.syrazo.push

import android.content.Context
import android.os.Build
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import rx.android.common.buildChannels
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object Push {

    const val CHANNEL_SYSTEM = "syrazo-system"

    const val CHANNEL_ORDER = "syrazo-order"

    /**
     * A BehaviorSubject keeps the latest result, so a reply that arrives after block runs but
     * before the waiter subscribes is still seen, unless another result overtakes it.
     */
    internal val pushResultObservable = BehaviorSubject.create<JPushMessage>()

    private var sequence = 1

    /**
     * Pre-increments from 1, so the first sequence handed out is 2.
     */
    private fun getSequence() = ++sequence

    fun init(context: Context, debug: Boolean = false) {
        JPushInterface.setDebugMode(debug)
        JPushInterface.init(context)
        buildChannels(context)
    }

    internal fun execute(block: (sequence: Int) -> Unit): Observable<JPushMessage> {
        // Each attempt, a retry too, takes its own sequence, so an earlier attempt's result
        // replayed by the subject is not taken for this one.
        return Observable.defer {
            val sequence = getSequence()
            val waiter = pushResultObservable.filter { it.sequence == sequence }
            Observable.just(sequence)
                    .map { block(sequence); }
                    .flatMap { waiter }
        }
                .doOnNext {
                    // A nonzero code becomes an error that retryWhen can handle; code 0 passes
                    // through to take(1), which ends the stream after that result.
                    if (it.errorCode != 0)
                        throw RetryException(it.errorCode)
                }
                .retryWhen { errors ->
                    val counter = AtomicInteger()
                    // The counter starts at 0, so the first three failures each trigger a retry
                    // and the fourth ends the stream with no item.
                    errors.ofType(RetryException::class.java)
                            .takeWhile { counter.getAndIncrement() != 3 }
                            .flatMap {
                                // Retry delay in seconds depends on the JPush error code
                                Observable.timer(when (it.code) {
                                    6002 -> 3L
                                    6021 -> 20L
                                    6013 -> 2L
                                    else -> 1L
                                }, TimeUnit.SECONDS)
                            }
                }
                .take(1)
    }

    private fun buildChannels(context: Context) {
        // Notification channels exist only from API 26, so older devices skip registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.buildChannels(mapOf(
                    CHANNEL_SYSTEM to context.getString(R.string.system),
                    CHANNEL_ORDER to context.getString(R.string.order)))
        }
    }
}

fun Context.push(): PushHelper = PushHelper(this)
