/*
 * Checks the installed version against the server and, when the server's is higher, shows an
 * upgrade dialog that can lead to downloading and installing a new package. checkVersion parses
 * the response and hands off to showUpgradeConfirmDialog. Its upgrade button starts
 * showDownloadProgressDialog, and a successful download ends in installApp, which on Android 8.0
 * and later first needs the install-unknown-apps permission. The caller's callback gets a code at
 * each exit of this flow, while a failed check only shows a toast or logs. The companion holds one
 * shared instance plus the key and secret last passed to newInstance.
 */
package cn.com.syrazo.appupdate.util

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

import cn.com.syrazo.appupdate.R
import cn.com.syrazo.appupdate.network.AsyncDownloader
import cn.com.syrazo.appupdate.network.Requests
import cn.com.syrazo.appupdate.network.ResponseParser

import com.android.volley.Response
import com.daimajia.numberprogressbar.NumberProgressBar

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class AppVersionChecker {

    companion object {

        var instance: AppVersionChecker? = null
        private val LOCK = ByteArray(0)

        var key = ""
            private set
        var secret = ""
            private set

        /**
         * Every call overwrites key and secret, even when the instance already exists. The second
         * null check inside the lock keeps two racing callers from building two instances.
         */
        fun newInstance(appKey: String, appSecret: String): AppVersionChecker {
            key = appKey
            secret = appSecret
            if (instance == null) {
                synchronized(LOCK) {
                    if (instance == null) {
                        instance = AppVersionChecker()
                    }
                }
            }
            return instance!!
        }

        /**
         * @param filename 安装包路径
         */
        internal fun installApp(context: Context, filename: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the permission the user is asked to grant it. The positive button opens
                // the settings screen and then ends this process, and nothing in this flow resumes
                // the install afterwards.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    ViewUtils.newConfirmDialog(context, R.string.open_permission_unknown_source,
                        DialogInterface.OnClickListener { dialog, which ->
                            startInstallPermissionSettingActivity(context)

                            // 杀掉当前进程
                            Process.killProcess(Process.myPid())
                        }).show()
                } else {
                    doInstall(context, filename)
                }
            } else {
                // android 8.0 以下不需要新规则
                doInstall(context, filename)
            }
        }

        private fun doInstall(context: Context, filename: String) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // NEW_TASK lets this start from a non-Activity context. The read grant lets the
            // installer open the content URI that getUri returns on Android 7.0 and later.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val file = File(filename)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(context.getUri(file), "application/vnd.android.package-archive") // 设置MIME类型
            context.startActivity(intent)
        }

        //开启设置安装未知来源应用权限界面
        internal fun startInstallPermissionSettingActivity(context: Context) {
            //注意这个是8.0新API
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            // The package: URI opens the settings page for this app only. The context must be an
            // AppCompatActivity, or the cast below throws, and request code 256 comes back to that
            // activity.
            intent.data = Uri.parse("package:" + context.packageName)
            (context as AppCompatActivity).startActivityForResult(intent, 256)
        }
    }

    /**
     * @param context context
     *
     *
     * @param forceExitActivity 强制退出 activity
     *
     *
     * @param localAppVersion local app version
     *
     * @param callback callback(code): 0 无需更新, 1 暂不更新, 2 强制退出, 3 开始更新
     */
    fun checkVersion(
        context: Context, forceExitActivity: AppCompatActivity,
        localAppVersion: String, callback: (Int) -> Unit
    ) {
        // A response whose parser is not ok and any network error both end with a toast and no
        // callback.
        Requests.appVersionCheck(
            "", Response.Listener<JSONObject> { response ->
                val parser = ResponseParser(response)
                LogUtils.d(response.toString())
                if (parser.isOk) {
                    try {
                        val jsonObject = response.getJSONObject("AppVersion")
                        val version = jsonObject.optString("Version")
                        LogUtils.d("appVersion: %s    serverVersion: %s", localAppVersion, version)

                        // 版本号逐段按数字比较：1.10 高于 1.9，2 高于 1.9
                        val serverParts = version.split(".").map { it.toInt() }
                        val appParts = localAppVersion.split(".").map { it.toInt() }
                        // Missing segments count as 0, and the first non-zero segment difference
                        // decides. Server 1.0 against local 1 gives differences 0,0, so difference
                        // is 0 and the callback gets 0. A non-numeric segment or an empty Version
                        // throws NumberFormatException, which is caught below without invoking the
                        // callback.
                        val difference = (0 until maxOf(serverParts.size, appParts.size))
                                .map { serverParts.getOrElse(it) { 0 } - appParts.getOrElse(it) { 0 } }
                                .firstOrNull { it != 0 } ?: 0
                        if (difference > 0) { // 服务器版本较高
                            val versionDescription = jsonObject.optString("VersionDescription")
                            val link = jsonObject.optString("Link") // 下载地址
                            val isAutoUpgrade = jsonObject.optInt("IsAutoUpgrade") == 1 // 是否强制更新
                            showUpgradeConfirmDialog(
                                context, version, link, versionDescription,
                                isAutoUpgrade, forceExitActivity, callback
                            )
                        } else {
                            callback.invoke(0)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }

                } else {
                    Toasts.show(context, "检查版本失败")
                }
            }, Response.ErrorListener { Toasts.show(context, "检查版本失败") })
    }

    /**
     * isForce: 是否强制更新
     */
    private fun showUpgradeConfirmDialog(
        context: Context, version: String, url: String,
        versionDescription: String, isForce: Boolean,
        forceExitActivity: AppCompatActivity,
        dismissCallback: ((Int) -> Unit)? = null
    ) {
        val negativeBtnString = if (isForce) R.string.exit else R.string.not_upgrade
        val dialog = ViewUtils.newConfirmDialog(context, versionDescription,
            R.string.upgrade_wow,
            negativeBtnString,
            DialogInterface.OnClickListener { dialog, which ->
                dismissCallback?.invoke(3)
                // The callback reports 3 before the download begins, not after it finishes.
                showDownloadProgressDialog(context, version, url)
                dialog.dismiss()
            }, DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                if (isForce) {
                    dismissCallback?.invoke(2)
                    // 强制退出
                    forceExitActivity.finish()
                } else {
                    dismissCallback?.invoke(1)
                }
            })
        // Not cancelable, so the dialog closes only through one of its two buttons, and each
        // button reports a code.
        dialog.setCancelable(false)
        dialog.setTitle("新版本：$version")
        dialog.show()
    }

    /**
     * @param version version
     *
     * @param url download url
     */
    private fun showDownloadProgressDialog(context: Context, version: String, url: String) {
        val builder = AlertDialog.Builder(context)
        builder.setView(R.layout.number_progressbar)
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The version plus the current time in the name give each download its own file in the
        // app's external files directory.
        val file = File(context.getExternalFilesDir(null), "OCSS-Store" + version + "_" +
            System.currentTimeMillis() + ".apk")
        dialog.show()

        val downloader = AsyncDownloader()
        downloader.setDownloadListener(object : AsyncDownloader.AsyncDownloadListener {

            override fun onDownloading(progress: Int, downloadedSize: Long, totalSize: Long) {
                // The bar is looked up on every update, and if the layout lacks it the update is
                // skipped.
                dialog.findViewById<NumberProgressBar>(R.id.number_progressbar)?.setProgress(progress)
            }

            override fun onDownloadComplete(filePath: String?, isSuccess: Boolean) {
                dialog.dismiss()
                // The file computed above is installed, not the filePath the downloader reports.
                // On failure the dialog just closes with no message.
                if (isSuccess) installApp(context, file.absolutePath)
            }
        })
        downloader.execute(url, file.absolutePath)
    }
}
