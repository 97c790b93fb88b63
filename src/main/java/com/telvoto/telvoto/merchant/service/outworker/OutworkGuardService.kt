/*
 * A periodic job checks whether OutworkerService is running and, if it is not, restarts it with
 * the cached user's id. Extension functions in the same package schedule and cancel this job by
 * JOB_ID.
 */
package com.telvoto.telvoto.merchant.service.outworker

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

import com.telvoto.telvoto.merchant.common.config.Config
import com.telvoto.telvoto.merchant.pojo.UserToken

import rx.android.common.isServiceRunning

class OutworkGuardService : JobService() {

    companion object {
        const val JOB_ID = 9865
    }

    /**
     * Read through the Config.cache entry keyed by the name of Config.USER_TOKEN.
     */
    private var userToken: UserToken? by Config.cache.property<UserToken>(Config.USER_TOKEN.name)
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    override fun onCreate() {
        super.onCreate()
    }
    override fun onStartJob(params: JobParameters?): Boolean {
        // Restart the outworker service if the system has killed it
        if (!isServiceRunning(OutworkerService::class.java)) {
            val startIntent = Intent(this, OutworkerService::class.java)
            startIntent.putExtra("from", "guard")
            // The !! throws if no token is cached.
            startIntent.putExtra("userId", userToken!!.userId)
            startService(startIntent)
        }
        // Returning false reports the work as already done, so jobFinished is never called.
        return false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }
}
