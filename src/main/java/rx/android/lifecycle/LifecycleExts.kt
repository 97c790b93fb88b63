/*
 * Turns a Lifecycle into an RxJava stream of its events and narrows that stream to single events.
 * toObservable registers a LifecycleListener that pushes each event into a subject. The onX
 * helpers all delegate to onLife.
 */
package rx.android.lifecycle

import android.arch.lifecycle.Lifecycle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * create a [Observable] for notify on every [Lifecycle.Event]
 */
fun Lifecycle.toObservable(): Observable<Lifecycle.Event> {
    // A BehaviorSubject replays the latest event, so a subscriber that arrives after ON_START
    // still receives ON_START first.
    val observable = BehaviorSubject.create<Lifecycle.Event>()
    this.addObserver(LifecycleListener(observable))
    return observable
}

/**
 * Enum constants are singletons, so identity comparison matches exactly the requested event.
 */
fun Observable<Lifecycle.Event>.onLife(event: Lifecycle.Event): Observable<Lifecycle.Event> =
        filter { it === event }

/**
 * OnCreate only
 */
fun Observable<Lifecycle.Event>.onCreate(): Observable<Lifecycle.Event> =
        onLife(Lifecycle.Event.ON_CREATE)

/**
 * OnStart only
 */
fun Observable<Lifecycle.Event>.onStart(): Observable<Lifecycle.Event> =
        onLife(Lifecycle.Event.ON_START)

/**
 * OnResume only
 */
fun Observable<Lifecycle.Event>.onResume(): Observable<Lifecycle.Event> =
        onLife(Lifecycle.Event.ON_RESUME)

/**
 * OnPause only
 */
fun Observable<Lifecycle.Event>.onPause(): Observable<Lifecycle.Event> =
        onLife(Lifecycle.Event.ON_PAUSE)

/**
 * OnStop only
 */
fun Observable<Lifecycle.Event>.onStop(): Observable<Lifecycle.Event> =
        onLife(Lifecycle.Event.ON_STOP)

/**
 * OnDestroy only
 */
fun Observable<Lifecycle.Event>.onDestroy(): Observable<Lifecycle.Event> =
        onLife(Lifecycle.Event.ON_DESTROY)
