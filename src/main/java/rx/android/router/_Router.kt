/*
 * Keeps the routing table and guard service from RouterFactory in a process-wide singleton. It
 * resolves route paths to classes and launches activities, either directly when the postcard uses
 * the green channel or after the guard chain approves. init must run before instance is read, and
 * release clears it. Results come from RxResult, and a canceled result is emitted when a guard
 * rejects the route.
 */
package rx.android.router

import android.app.Activity
import android.support.v4.app.Fragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import rx.android.result.ActivityResult
import rx.android.result.RxResult
import java.util.HashMap

class _Router private constructor(private val params: Params) {

    /**
     * This value is read once at construction, so later changes to params.defaultTransition are
     * not seen here.
     */
    val defaultTransition = params.defaultTransition


    companion object {
        private var ins: _Router? = null

        internal fun init(params: Params) {
            ins = _Router(params)
        }

        fun release() {
            ins = null
        }

        /**
         * Throws NullPointerException if init has not run or if release has been called.
         */
        val instance: _Router get() = ins!!

    }

    /**
     * Returns null for a path that is not registered.
     */
    fun getActivity(url: String): Class<*>? {
        return params.routers[url]?.let {
            // type 0 is an activity route; fragment routes are hosted by FragmentActivity
            if (it.type == 0) it.clazz else FragmentActivity::class.java
        }
    }

    /**
     * Unlike getActivity, an unknown path throws here. The registered class is returned whatever
     * the route type.
     */
    fun getFragment(url: String): Class<*> {
        return params.routers[url]!!.clazz
    }


    fun loadFragment(postcard: Postcard): Fragment {

        // Requires postcard.target to be set and to be a Fragment class that newInstance can
        // create. The postcard bundle becomes the fragment's arguments.
        return (postcard.target!!.newInstance() as Fragment).apply {
            arguments = postcard.bundle
        }
    }


    fun startActivity(postcard: Postcard, isReplace: Boolean = false) {
        // The green channel skips the guards, ignores isReplace and applies no transition
        // override.
        if (postcard.isGreenChannel) {
            postcard.context.startActivity(postcard.toActivityIntent())
        } else {
            // take(1) keeps only the first verdict, and a false verdict launches nothing. When
            // isReplace is set, the calling context is cast to Activity and finished.
            params.service.execute(postcard)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it.second) {
                        postcard.context.startActivity(it.first.toActivityIntent(), it.first.optionsCompat)
                        postcard.overridePendingTransition()

                        if (isReplace) {
                            (postcard.context as Activity).finish()
                        }

                    }
                }
        }
    }

    /**
     * startActivityForResult
     *
     * @param postcard 路由信息
     */
    fun startActivityForResult(postcard: Postcard): Observable<ActivityResult> {
        // overridePendingTransition runs as soon as the start Observable is created, not when a
        // result arrives.
        return if (postcard.isGreenChannel) {
            RxResult.with(postcard.context)
                .start(postcard)
                .apply {
                    postcard.overridePendingTransition()
                }
        } else {
            params.service.execute(postcard)
                .flatMap {
                    if (it.second) {
                        RxResult.with(postcard.context)
                            .start(it.first)
                            .apply {
                                postcard.overridePendingTransition()
                            }
                    } else {
                        // A rejected route emits RESULT_CANCELED with null data instead of
                        // completing empty.
                        Observable.just(ActivityResult(Activity.RESULT_CANCELED, null))
                    }
                }
        }
    }

    /**
     * Mutable state shared between the two classes: RouterFactory fills it, and _Router reads
     * routers and service from it on every call.
     */
    class Params {
        val routers = HashMap<String, RouterItem>()
        val service = RouterGuardService()
        var defaultTransition: ActivityTransition? = null
    }

    /**
     * RouterFactory sets type 0 for activities and type 1 for fragments.
     */
    data class RouterItem(
        val path: String,
        val type: Int,
        val clazz: Class<*>
    )

}
