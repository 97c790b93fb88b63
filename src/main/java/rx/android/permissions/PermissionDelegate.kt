/*
 * Requests runtime permissions; the single form yields one result, and the array form yields an
 * array of results.
 */
package rx.android.permissions

import io.reactivex.Observable

interface PermissionDelegate {

    fun requestPermissions(permission: String): Observable<PermissionResult>

    fun requestPermissions(permissions: Array<String>): Observable<Array<PermissionResult>>
}
