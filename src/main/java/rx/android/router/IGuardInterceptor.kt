/*
 * Contract that resolves a postcard asynchronously, emitting it with a flag.
 */
package rx.android.router

import io.reactivex.Observable

import kotlin.Pair

interface IGuardInterceptor {
    fun onContinue(postcard: Postcard): Observable<Pair<Postcard, Boolean>>
}
