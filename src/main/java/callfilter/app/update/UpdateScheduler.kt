/*
 * Schedules the persisted periodic job, id 89, that runs AutoUpdateService to fetch the number
 * database whenever any network is up. It also tells callers whether that job is already pending.
 */
package callfilter.app.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import callfilter.app.services.AutoUpdateService

/**
 * The periodic number database update, job 89.
 */
class UpdateScheduler {
    fun isScheduled(context: Context): Boolean = jobScheduler(context).getPendingJob(JOB_ID) != null

    fun schedule(context: Context, periodMs: Long) {
        val builder = JobInfo.Builder(JOB_ID, ComponentName(context, AutoUpdateService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(periodMs)
            .setPersisted(true)
        // The transfer estimate is set only where the API exists (API 28 and up): 2,409,600 bytes
        // down and 1 byte up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setEstimatedNetworkBytes(2409600, 1)
        }
        // The battery-not-low requirement is available only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(true)
        }
        jobScheduler(context).schedule(builder.build())
    }

    private fun jobScheduler(context: Context) =
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    companion object {
        const val JOB_ID = 89
    }
}
