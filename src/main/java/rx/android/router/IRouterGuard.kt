/*
 * Contract that processes a postcard, emitting it paired with a boolean.
 */
package rx.android.router

import io.reactivex.Observable

import kotlin.Pair

interface IRouterGuard {
    fun process(postcard: Postcard): Observable<Pair<Postcard, Boolean>>
}
