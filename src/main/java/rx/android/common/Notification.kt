/*
 * Builds and posts notifications, registers notification channels on API 26 and above, and asks
 * the user to turn notifications on when they are off. The builder helper sets the app's own icon
 * as the small icon. The posting helper lets a caller lambda configure that builder and then sends
 * the result to the system NotificationManager. The request helper checks whether notifications
 * are enabled. If they are not, it shows a dialog, opens the matching system settings screen, and
 * reads the enabled state again when that screen returns.
 */
package rx.android.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.CheckResult
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import io.reactivex.Observable
import rx.android.router.router

@CheckResult
fun Context.notification(channelId: String): NotificationCompat.Builder {
    return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(applicationInfo.icon)
}

fun Context.notification(channelId: String, id: Int, flags: Int = Notification.FLAG_AUTO_CANCEL, setting: NotificationCompat.Builder.() -> Unit) {
    val builder = notification(channelId)
    builder.setting()
    val notification = builder.build()
    // This assignment replaces any flags the builder set; it does not merge with them. The
    // default, FLAG_AUTO_CANCEL, dismisses the notification when the user taps it.
    notification.flags = flags
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, notification)
}

@RequiresApi(Build.VERSION_CODES.O)
fun Context.buildChannels(channels: Map<String, String>, importance: Int = NotificationManager.IMPORTANCE_HIGH) {
    val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // Each map entry becomes one channel, with the key as the channel id and the value as its
    // visible name. All channels share the same importance.
    manager.createNotificationChannels(channels.map {
        NotificationChannel(it.key, it.value, importance)
    })
}

fun Context.notificationsEnabledRequest(): Observable<Boolean> {
    val manager = NotificationManagerCompat.from(this)
    // When notifications are already enabled, this emits true at once and shows no dialog.
    return when (manager.areNotificationsEnabled()) {
        true -> Observable.just(true)
        else -> RxDialogBuilder(this)
                .message("检测到您未开启通知，是否开启？")
                .cancelable(true)
                .confirm("去开启")
                .build()
                .flatMap {
                    // Only a true answer from the dialog opens settings; any other answer emits
                    // false.
                    if (it) {

                        val activityResult = when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {

                                //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                                router()
                                        .action(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .with(Settings.EXTRA_APP_PACKAGE, packageName)
                                        .startForResult()
                            }
                            else -> {
                                //这种方案适用于 API 26 以下，即 8.0（不含8.0）以下
                                router()
                                        .action(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .category(Intent.CATEGORY_DEFAULT)
                                        .data(Uri.parse("package:" + packageName))
                                        .startForResult()
                            }
                        }
                        // Each result from the settings screen is turned into a fresh reading of
                        // the enabled state, so the emitted value reflects what the user changed
                        // rather than the activity result itself.
                        activityResult.map {
                            manager.areNotificationsEnabled()
                        }
                    } else {
                        Observable.just(false)
                    }
                }
    }
}
