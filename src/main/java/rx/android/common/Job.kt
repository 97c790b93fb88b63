/*
 * Builds JobInfo for a given service component and schedules it. Scheduling is skipped whenever a
 * job with the same id is already pending, so an existing job is kept as it is.
 */
package rx.android.common

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

fun Context.job(id:Int,clazz:Class<*>,config:JobInfo.Builder.()->Unit):JobInfo
{
    return JobInfo.Builder(id, ComponentName(this, clazz)).apply {
        config(this)
    }.build()
}

fun Context.startJob(id: Int, clazz: Class<*>, config: JobInfo.Builder.() -> Unit) {
    val mScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    val jobs = mScheduler.allPendingJobs
    // Without this check, schedule would replace the pending job that has this id and restart its
    // constraints and timing.
    if (jobs.any { it.id == id }) {
        return
    }
    val b = JobInfo.Builder(id, ComponentName(this, clazz))
    b.apply(config)
    mScheduler.schedule(b.build())
}

fun Context.startJob(job:JobInfo){
    val mScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    val jobs = mScheduler.allPendingJobs
    if (jobs.any { it.id == job.id }) {
        return
    }
    mScheduler.schedule(job)
}

fun Context.stopJob(id:Int){
    val mScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    mScheduler.cancel(id)
}
