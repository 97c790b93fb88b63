/*
 * Route guard that requests the permissions named in the target class's @Permission annotation and
 * passes the postcard only if all are granted; unannotated or null targets pass at once.
 */
package rx.android.router.guards

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import rx.android.R
import rx.android.common.toast
import rx.android.permissions.Permissions
import rx.android.router.IRouterGuard
import rx.android.router.Postcard
import rx.android.router.annotation.Permission

/**
 * 请求权限路由守卫
 */
class PermissionGuards : IRouterGuard {

    override fun process(postcard: Postcard): Observable<Pair<Postcard, Boolean>> {
        val target = postcard.target
        // Null when the target is null or lacks @Permission.
        val permissions = target?.permissions()
        if (permissions != null) {
            return Permissions.with(postcard.context)
                    .requestPermissions(permissions)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map {
                        // Any false result clears the flag; e.g. results true, false, true yield
                        // false.
                        var grantedAll = true
                        it.forEach {
                            if (!it.result) {
                                grantedAll = false
                                return@forEach
                            }
                        }
                        if (!grantedAll) {
                            // Shown on the main thread, hence the observeOn above.
                            postcard.context.toast(R.string.access_permission)
                        }
                        Pair(postcard, grantedAll)
                    }
        }
        return Observable.just(Pair(postcard, true))
    }

    /**
     * Reads the runtime-retained annotation via reflection.
     */
    private fun Class<*>.permissions(): Array<String>? = getAnnotation(Permission::class.java)?.value
}
