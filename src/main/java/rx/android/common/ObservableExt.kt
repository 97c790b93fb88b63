/*
 * Adds Rx helpers: a variant of distinctUntilChanged that lets a repeated value through again
 * after a time window, and combinators that fold several streams into one boolean. The combined
 * boolean is true only while every source's latest value is true or non-empty. Because
 * combineLatest is used, nothing is emitted until each source has emitted at least once.
 */
package rx.android.common

import android.support.annotation.CheckResult
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

fun <T> Observable<T>.distinctUntilTimeChanged(time: Long, unit: TimeUnit) = this
        .distinctUntilTimeChanged(time, unit) { t1, t2 -> t1 == t2 }

/**
 * An item equal to the previous one is dropped only if it comes less than the interval after the
 * last item let through. For a 1 s window: "a" at 0 ms passes, "a" at 400 ms is dropped, and "a"
 * at 1200 ms passes.
 */
fun <T> Observable<T>.distinctUntilTimeChanged(time: Long, unit: TimeUnit, comparer: (T, T) -> Boolean): Observable<T> {
    val interval = unit.toMillis(time)
    // time of the last item let through
    var last = 0L
    return this
            .map { it to System.currentTimeMillis() }
            .distinctUntilChanged { t1, t2 -> comparer(t1.first, t2.first) && t2.second - last < interval }
            .map {
                // Records when this item passed, which starts the next window.
                last = it.second
                it.first
            }
}


@CheckResult
fun Array<Observable<CharSequence>>.allNotNullOrEmpty(): Observable<Boolean> {
    return this
            .map { it.map { text -> text.isNotEmpty() } }
            .allTrue()
}

@CheckResult
fun List<Observable<CharSequence>>.allNotNullOrEmpty(): Observable<Boolean> {
    return this
            .map { it.map { text -> text.isNotEmpty() } }
            .allTrue()
}

@CheckResult
fun Array<Observable<Boolean>>.allTrue(): Observable<Boolean> {
    return Observable
            .combineLatest(this) { res ->
                res.all { it as Boolean }
            }
}

@CheckResult
fun List<Observable<Boolean>>.allTrue(): Observable<Boolean> {
    return Observable
            .combineLatest(this) { res ->
                res.all { it as Boolean }
            }
}
