/*
 * Forwards each lifecycle callback to the subject created by toObservable, with one onNext per
 * event in the order the Lifecycle dispatches them.
 */
package rx.android.lifecycle

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Lifecycle.Event.ON_CREATE
import android.arch.lifecycle.Lifecycle.Event.ON_DESTROY
import android.arch.lifecycle.Lifecycle.Event.ON_PAUSE
import android.arch.lifecycle.Lifecycle.Event.ON_RESUME
import android.arch.lifecycle.Lifecycle.Event.ON_START
import android.arch.lifecycle.Lifecycle.Event.ON_STOP
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import io.reactivex.subjects.BehaviorSubject

/**
 * The subject is shared with the Observable returned to callers; this listener is the only thing
 * that emits into it.
 */
internal class LifecycleListener(private val observable: BehaviorSubject<Lifecycle.Event>) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        observable.onNext(ON_CREATE)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        observable.onNext(ON_START)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        observable.onNext(ON_RESUME)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        observable.onNext(ON_PAUSE)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        observable.onNext(ON_STOP)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        observable.onNext(ON_DESTROY)
        // Completing after ON_DESTROY ends every subscription, and a completed subject ignores any
        // later onNext.
        observable.onComplete()
    }
}
