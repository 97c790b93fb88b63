/*
 * Turns a received broadcast into a view request: whichever activity handles the intent's data URI
 * is opened in a new task.
 */
package com.telvoto.telvoto.merchant.view.shop.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class DingTalkLauncher : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("xx", "onReceive")

        val viewIntent = Intent(Intent.ACTION_VIEW, intent?.data)
        // Starting an activity from a receiver's context needs a new task.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context?.startActivity(viewIntent)
    }
}
