/*
 * Chains the registered guards into one Observable. Guards run in the order they were added, and
 * each guard receives the postcard only while the previous stage emitted true. Once any stage
 * emits false, every later stage re-emits that pair unchanged, so the rejection passes through to
 * the end of the chain.
 */
package rx.android.router

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RouterGuardService {

    private val guards = ArrayList<IRouterGuard>()


    fun addGuard(guard: IRouterGuard) {
        guards.add(guard)
    }

    fun execute(postcard: Postcard): Observable<Pair<Postcard, Boolean>> {
        val guardsIterator = guards.iterator()
        val observable: Observable<Pair<Postcard, Boolean>> = Observable.just(Pair(postcard, true))
        return buildObservable(guardsIterator, observable)
    }


    /**
     * The recursion wraps one guard per call. For example, guards A then B give just(p, true),
     * then flatMap(A), then flatMap(B). With no guards, the chain is just(p, true).
     */
    private fun buildObservable(guardsIterator: MutableIterator<IRouterGuard>, observable: Observable<Pair<Postcard, Boolean>>): Observable<Pair<Postcard, Boolean>> {
        if (guardsIterator.hasNext()) {
            val guard = guardsIterator.next()
            // Each guard's process call is switched onto the Android main thread.
            return buildObservable(guardsIterator, observable
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    if (it.second) {
                        guard.process(it.first)
                    } else {
                        Observable.just(it)
                    }
                })
        } else {
            return observable
        }

    }


}
