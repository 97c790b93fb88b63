/*
 * Defers blocks until a chosen lifecycle event has fired once. Before that event, execute queues
 * blocks. When the observer registered in init sees the event, it sets the flag, runs the queued
 * blocks in order and clears the queue. After that, execute runs blocks immediately, and the flag
 * is never reset.
 */
package rx.android.lifecycle

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent

class ExecuteOnLifecycleAfter(lifecycle: Lifecycle, event: Lifecycle.Event) {

    private val listAfterRunner = ArrayList<() -> Unit>()

    private var isAfter = false

    init {
        lifecycle.addObserver(object : LifecycleObserver {

            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            fun onCreate() = afterState(Lifecycle.Event.ON_CREATE)

            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() = afterState(Lifecycle.Event.ON_START)

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() = afterState(Lifecycle.Event.ON_RESUME)

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() = afterState(Lifecycle.Event.ON_PAUSE)

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() = afterState(Lifecycle.Event.ON_STOP)

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() = afterState(Lifecycle.Event.ON_DESTROY)


            // Every observed event comes through here, but only the one passed to the constructor
            // triggers the queue; any other event is ignored.
            fun afterState(e: Lifecycle.Event) {
                if (event == e) {
                    // The flag is set before the queue runs, so a queued block that calls execute
                    // runs at once instead of adding to the list being iterated.
                    isAfter = true
                    listAfterRunner.forEach { block ->
                        block.invoke()
                    }
                    listAfterRunner.clear()
                }
            }
        })
    }

    fun execute(block: () -> Unit) {
        if (isAfter)
            block.invoke()
        else listAfterRunner.add(block)
    }
}
