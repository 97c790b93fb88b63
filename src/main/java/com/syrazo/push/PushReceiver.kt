/*
 * Handles JPush custom-message broadcasts by parsing the extra JSON into a Message and posting a
 * notification for the "order" type, which opens the home route with the message type and data.
 * Other actions and types are ignored.
 */
package com.syrazo.push

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import cn.jpush.android.api.JPushInterface
import rx.android.common.gson
import rx.android.common.notification
import rx.android.router.router

class PushReceiver : BroadcastReceiver() {

    data class Message(val type: String, val data: String)

    @SuppressLint("RestrictedApi")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            JPushInterface.ACTION_MESSAGE_RECEIVED -> {
                // A missing extra yields null, so no notification is built.
                val message = intent.getStringExtra(JPushInterface.EXTRA_EXTRA)?.let { gson.fromJson<Message>(it, Message::class.java) }
                if (message != null)
                    when (message.type) {
                        "order" -> {
                            // The same id serves as the PendingIntent request code and the
                            // notification id, so each order notification gets its own intent
                            // instead of overwriting an earlier one's extras.
                            val id = nextId()
                            val to = PendingIntent.getActivity(context, id, context.router("native://home")
                                    .with("from", "notification")
                                    .with("type", message.type)
                                    .with("data", message.data)
                                    .toActivityIntent(), PendingIntent.FLAG_UPDATE_CURRENT)
                            context.notification(Push.CHANNEL_ORDER, id) { load(intent.getExtras(), to) }
                        }
                    }
            }
        }
    }

    private fun NotificationCompat.Builder.load(extras: Bundle?, to: PendingIntent): NotificationCompat.Builder {
        return setContentTitle(extras.title()).setContentText(extras.message()).setContentIntent(to)
    }

    companion object {

        /**
         * Held only in memory, so ids restart from 3807 when the process restarts; the first id
         * issued is 3808.
         */
        private var ids = 3807

        private fun setIds(ids: Int) {
            PushReceiver.ids = ids
        }

        private fun nextId(): Int {
            return ++ids
        }
    }
}
