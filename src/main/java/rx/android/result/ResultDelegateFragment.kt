/*
 * A headless support fragment launches activities for a result and returns each result as a
 * one-item Observable. Each start call takes a fresh request code from Config.requestCode. The
 * launch waits until ON_CREATE and is then posted to the main looper. The call then filters the
 * shared PublishSubject that onActivityResult feeds, matching on that code. The companion get
 * reuses the fragment it finds by tag, so every caller on one FragmentManager shares a single
 * subject.
 */
package rx.android.result

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import rx.android.Config
import rx.android.lifecycle.ExecuteOnLifecycleAfter
import rx.android.router.Postcard

class ResultDelegateFragment : Fragment(), ResultDelegate {

    /**
     * Carries each result as a triple of request code, result code and data. It is hot, so a
     * result that arrives with no matching subscriber is lost.
     */
    private val observable: PublishSubject<Triple<Int, Int, Intent?>> = PublishSubject.create()

    private val handler = Handler(Looper.getMainLooper())

    private val onCreateRunner = ExecuteOnLifecycleAfter(this.lifecycle, Lifecycle.Event.ON_CREATE)

    // Runs the block on the main thread once the fragment has reached the required lifecycle state.
    internal fun executeAfterCreate(block: () -> Unit) {
        this.onCreateRunner.execute {
            handler.post { block() }
        }
    }

    override fun start(intent: Intent, options: Bundle?): Observable<ActivityResult> {
        val code = Config.requestCode.getAndIncrement()
        val failed = PublishSubject.create<ActivityResult>()
        executeAfterCreate {
            try {
                startActivityForResult(intent, code, options)
            } catch (e: Exception) {
                // A launch failure errors this request alone; the shared subject goes on.
                failed.onError(e)
            }
        }
        // The caller gets whichever comes first: the result for this code, or the launch error.
        // For example, onActivityResult(5, RESULT_OK, data) gives code 5 the value
        // ActivityResult(RESULT_OK, data) and then completes.
        return filterResult(code).mergeWith(failed).take(1)
    }

    override fun start(clazz: Class<out Activity>, options: Bundle?): Observable<ActivityResult> {
        val code = Config.requestCode.getAndIncrement()
        val failed = PublishSubject.create<ActivityResult>()
        executeAfterCreate {
            try {
                // If the fragment has no activity, the !! throws inside the try, and the error
                // goes to this call's observer.
                startActivityForResult(Intent(activity!!, clazz), code, options)
            } catch (e: Exception) {
                failed.onError(e)
            }
        }
        return filterResult(code).mergeWith(failed).take(1)
    }

    override fun start(postcard: Postcard) = executeStart {
        startActivityForResult(postcard.toActivityIntent(), it, postcard.optionsCompat)
        postcard.overridePendingTransition()
    }

    private fun executeStart(block: (code: Int) -> Unit): Observable<ActivityResult> {
        val code = Config.requestCode.getAndIncrement()
        // Unlike the deprecated overloads, nothing launches until someone subscribes. Each
        // subscription runs block again with the same code.
        return Observable.create<Int> {
            executeAfterCreate {
                try {
                    block(code)
                    it.onNext(code)
                } catch (e: Exception) {
                    it.onError(e)
                }
            }
        }.flatMap { c ->
            this.observable.filter { it.first == c }
        }.take(1).map { ActivityResult(it.second, it.third) }
    }


    private fun filterResult(code: Int) = this.observable.filter { it.first == code }
            .take(1).map {
                ActivityResult(it.second, it.third)
            }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        observable.onNext(Triple(requestCode, resultCode, data))
    }


    companion object {
        private const val tag = "rx.android.result.ResultDelegateFragment"
        fun get(fragmentManager: FragmentManager): ResultDelegate {
            // Only the first call adds a fragment. commitNowAllowingStateLoss attaches it at once,
            // so the next lookup finds it, even after the state has been saved.
            return (fragmentManager.findFragmentByTag(tag)
                    as ResultDelegateFragment?).let {
                it ?: ResultDelegateFragment().also {
                    fragmentManager.beginTransaction().run {
                        add(it, tag)
                        commitNowAllowingStateLoss()
                    }
                }
            }
        }
    }
}
