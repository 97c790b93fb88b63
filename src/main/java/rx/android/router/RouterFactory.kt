/*
 * Builds the routing table and guard list, then installs them in _Router. At construction it scans
 * the app's declared activities and registers every one annotated with @Router as type 0.
 * Fragments must be added explicitly and are stored as type 1. Guards and a default transition are
 * collected into the same Params, and nothing reaches _Router until build() is called.
 */
package rx.android.router

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import rx.android.router.annotation.Router

class RouterFactory(context: Context) {

    private val params = _Router.Params()

    init {

        context.packageManager.let {
            val packageInfo = it.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            // Class.forName loads each activity by its manifest name, and a class that cannot be
            // loaded throws here. Activities without @Router are skipped. Because routers is a
            // HashMap, a repeated route value overwrites the earlier entry.
            packageInfo.activities.map { activityInfo ->
                Class.forName(activityInfo.name)
            }
                .forEach { activity ->
                    activity.getAnnotation(Router::class.java)?.let { router ->
                        params.routers.put(router.value, _Router.RouterItem(router.value, 0, activity))
                    }

                }
        }

    }

    /**
     * 添加路由拦截器
     *
     * @param guard Guard
     * @return RouterFactory
     */
    fun addGuard(guard: IRouterGuard): RouterFactory {
        params.service.addGuard(guard)
        return this
    }

    /**
     * 设置默认转场动画
     *
     * @param startEnter
     * @param startExit
     * @param finishEnter
     * @param finishExit
     * @return RouterFactory
     */
    fun defaultTransition(startEnter: Int, startExit: Int, finishEnter: Int, finishExit: Int): RouterFactory {
        params.defaultTransition = ActivityTransition(startEnter, startExit, finishEnter, finishExit)
        return this
    }

    /**
     * 添加至路由表
     * @throws NullPointerException 不存在 @Router
     * @param clazz Fragment
     * @return RouterFactory
     */
    fun addFragment(clazz: Class<out Fragment>): RouterFactory {
        // The !! makes a class without @Router throw NullPointerException. A path that is already
        // registered, including one used by an activity, is replaced by the fragment route.
        clazz.getAnnotation(Router::class.java)!!.let {
            params.routers.put(it.value, _Router.RouterItem(it.value, 1, clazz))
        }

        return this
    }

    /**
     * 初始化路由表参数
     */
    fun build() {
        // Creates a new _Router singleton around these params and replaces any earlier instance.
        // _Router.instance throws until this has run.
        _Router.init(params)
    }


}
