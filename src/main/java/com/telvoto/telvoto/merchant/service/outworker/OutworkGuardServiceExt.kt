/*
 * Schedules the guard job to run periodically on any network type and to persist across reboots,
 * and cancels it by the same JOB_ID.
 */
package com.telvoto.telvoto.merchant.service.outworker

import android.app.job.JobInfo
import android.content.Context
import android.os.Build

import rx.android.common.startJob
import rx.android.common.stopJob

fun Context.startOutworkGuardService() {
    startJob(OutworkGuardService.JOB_ID,OutworkGuardService::class.java){
        setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // 1000 * 60 * 5 gives 300000 ms, which is five minutes.
        setPeriodic(1000 * 60 * 5.toLong())
        setPersisted(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTriggerContentMaxDelay(1000 * 5.toLong())
        }
    }

}
fun Context.stopOutworkGuardService(){
    stopJob(OutworkGuardService.JOB_ID)
}
