/*
 * Schedules the persisted periodic job, id 1767, that runs ReviewService whenever any network is
 * available. It also reports whether that job is already pending, so callers can leave an existing
 * schedule alone.
 */
package app.core.review

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/**
 * The periodic delivery of pending reviews to the numbers server.
 */
class ReviewScheduler {
    /**
     * getPendingJob gives null when no job with this id is queued.
     */
    fun isScheduled(context: Context): Boolean = jobScheduler(context).getPendingJob(JOB_ID) != null

    fun schedule(context: Context, periodMs: Long) {
        jobScheduler(context).schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, ReviewService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(periodMs)
                .setPersisted(true)
                .build())
    }

    private fun jobScheduler(context: Context) =
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    companion object {
        const val JOB_ID = 1767
    }
}
