/*
 * Requests runtime permissions through a fragment with no UI and returns the results as
 * Observables. Each request gets a unique code and is sent once the fragment has passed ON_CREATE.
 * Its subscriber then filters the shared subject for that code. The framework callback feeds the
 * subject, and destroying the view completes it.
 */
package rx.android.permissions

import android.arch.lifecycle.Lifecycle
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import rx.android.Config
import rx.android.lifecycle.ExecuteOnLifecycleAfter

class PermissionDelegateFragment : Fragment(), PermissionDelegate {

    companion object {
        private const val tag = "rx.android.permissions.PermissionDelegateFragment"

        operator fun get(fragmentManager: FragmentManager): PermissionDelegate {
            // Reuses the fragment already added under the tag. Otherwise it commits a new one at
            // once, so the next lookup finds it.
            return fragmentManager.findFragmentByTag(tag) as PermissionDelegateFragment? ?: PermissionDelegateFragment().apply {
                fragmentManager.beginTransaction().add(this, tag).commitNowAllowingStateLoss()
            }
        }
    }

    private val observable = PublishSubject.create<Triple<Int, Array<out String>, IntArray>>()
    internal val handler = Handler(Looper.getMainLooper())
    private val onCreateRunner = ExecuteOnLifecycleAfter(lifecycle, Lifecycle.Event.ON_CREATE)

    // Runs the block on the main thread once the lifecycle has passed ON_CREATE.
    private fun executeAfterCreate(block: () -> Unit) = onCreateRunner.execute { handler.post { block() } }
    override fun requestPermissions(permission: String): Observable<PermissionResult> {
        return requestPermissions(arrayOf(permission)).map { it.first() }
    }

    override fun requestPermissions(permissions: Array<String>): Observable<Array<PermissionResult>> {
        // Codes come from a shared counter, so requests made at the same time get distinct codes
        // that match their own results.
        val requestCode = Config.requestCode.getAndIncrement()
        executeAfterCreate { handler.post { requestPermissions(permissions, requestCode) } }
        // Emits one array that pairs each name with the grant at its index: [CAMERA] with
        // [PERMISSION_GRANTED] gives [PermissionResult(CAMERA, true)].
        return observable
                .filter { it.first == requestCode }
                .take(1)
                .map { triple -> triple.second.mapIndexed { index, s -> PermissionResult(s, triple.third[index] == PERMISSION_GRANTED) }.toTypedArray() }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        observable.onNext(Triple(requestCode, permissions, grantResults))
    }

    override fun onDestroyView() {
        // Completes every pending request stream, which then ends without a value.
        observable.onComplete()
        super.onDestroyView()
    }

}
