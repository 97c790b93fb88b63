/*
 * Entry point for the update flow. init must run first so the request queue and server root exist,
 * then check passes the key, secret and version to AppVersionChecker along with the activity.
 */
package cn.com.syrazo.appupdate

import android.content.Context
import android.support.v7.app.AppCompatActivity

import cn.com.syrazo.appupdate.network.RequestManager
import cn.com.syrazo.appupdate.util.AppVersionChecker

object AppUpdate {

    fun init(context: Context, serverUrl: String) {
        RequestManager.init(context, serverUrl)
    }

    fun check(activity: AppCompatActivity, key: String, secret: String, version: String, callback: (Int?) -> Unit) {
        AppVersionChecker.newInstance(key, secret).checkVersion(activity, activity, version, callback
        )
    }
}
