/*
 * Bridges a permission request to PermissionActivity. requestPermissions puts the permissions into
 * the prepared intent, starts the activity and returns a subject. PermissionActivity later feeds
 * that subject through onNext.
 */
package rx.android.permissions

import android.content.Context
import android.content.Intent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class ActivityPermissionDelegate(
        private val context: Context,
        private val intent: Intent)
    : PermissionDelegate {

    private val observable = PublishSubject.create<Array<PermissionResult>>()

    /**
     * A single permission is sent as a one-element array, so first() is that permission's result.
     */
    override fun requestPermissions(permission: String): Observable<PermissionResult> =
            requestPermissions(arrayOf(permission))
                    .map { results -> results.first() }

    override fun requestPermissions(permissions: Array<String>): Observable<Array<PermissionResult>> {
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions)
        context.startActivity(intent)
        return observable
    }

    /**
     * Completing after one emission means each delegate answers exactly one request.
     */
    internal fun onNext(item: Array<PermissionResult>) {
        observable.onNext(item)
        observable.onComplete()
    }
}
