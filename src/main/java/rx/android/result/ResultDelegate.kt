/*
 * Sets out how to launch an activity and get its result back as an Observable of ActivityResult.
 */
package rx.android.result

import android.app.Activity
import android.os.Bundle
import android.content.Intent

import io.reactivex.Observable

import rx.android.router.Postcard

interface ResultDelegate {

    @Deprecated(" use start(postcard: Postcard):Observable<ActivityResult>")
    fun start(intent: Intent,
              options: Bundle? = null): Observable<ActivityResult>

    @Deprecated(" use start(postcard: Postcard):Observable<ActivityResult>")
    fun start(clazz: Class<out Activity>,
              options: Bundle? = null): Observable<ActivityResult>

    /**
     * The one overload not marked deprecated. It takes its launch target and options from the
     * Postcard.
     */
    fun start(postcard: Postcard): Observable<ActivityResult>
}
