/*
 * Keeps background updates scheduled. onReceive asks UpdateScheduler whether a job is pending and,
 * if none is, schedules one with an eight-hour value, on the power-connected path and on every
 * other intent alike. scheduleUpdates sets a repeating alarm that sends a broadcast back to this
 * same receiver every hour, which then takes the non-power path.
 */
package callfilter.app.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import callfilter.app.update.UpdateScheduler
import java.util.concurrent.TimeUnit

class UpdateReceiver  : BroadcastReceiver(){
    fun scheduleUpdates(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, UpdateReceiver::class.java)
        val request = 6633
        // Request code 6633 with no flags, so a repeat call yields a matching PendingIntent and
        // the alarm set below replaces the earlier one instead of adding a second.
        val pendingIntent = PendingIntent.getBroadcast(context, request, alarmIntent, 0)
        val oneHour = 60*60*1000
        alarmManager.setRepeating(pendingIntent, oneHour)
    }

    /**
     * The first alarm fires at the current time, so the receiver runs at once, then every interval
     * milliseconds; RTC_WAKEUP wakes the device for it.
     */
    private fun AlarmManager.setRepeating(pendingIntent: PendingIntent?, interval: Int) {
        this.setRepeating(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            interval.toLong(),
            pendingIntent
        )
    }

    override fun onReceive(context: Context?, intent: Intent) {
        if(intent.action == Intent.ACTION_POWER_CONNECTED ) {
            if (context != null) {
                val updateScheduler = UpdateScheduler()
                if(!updateScheduler.isScheduled(context)) {
                    updateScheduler.schedule(context, TimeUnit.HOURS.toMillis(8))
                }
            }
        }else{
            if (context != null) {
                val updateScheduler = UpdateScheduler()
                if(!updateScheduler.isScheduled(context)) {
                    updateScheduler.schedule(context, TimeUnit.HOURS.toMillis(8))
                }
            }
        }
    }
}
