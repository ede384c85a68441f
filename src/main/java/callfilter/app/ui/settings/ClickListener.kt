/*
 * Handles taps on the settings screen's buttons, with one instance per button and the id passed by
 * SettingsFragment choosing the action in a single when. Most ids start another activity or open a
 * URL. Id 5 rebuilds the periodic AutoUpdateService job, and id 6 toggles the "disable" timestamp
 * that SettingsFragment.isSecurityDisabled reads. The fragment reference supplies the context, the
 * strings and the two buttons it exposes, so clicks must arrive while its view exists.
 */
package callfilter.app.ui.settings

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Toast
import callfilter.app.BackupActivity
import callfilter.app.DisableSecurityActivity
import callfilter.app.HelpUsActivity
import callfilter.app.R
import callfilter.app.services.AutoUpdateService
import callfilter.app.unsafeSettings
import callfilter.app.update.UpdateScheduler

@Suppress("DEPRECATION")
class ClickListener(val id: Int, val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (id) {
            0 -> {
                fragment.startActivity(Intent(fragment.getContext(), HelpUsActivity::class.java))
            }
            1 -> {
                fragment.startActivity(Intent(fragment.getContext(), BackupActivity::class.java))
            }
            2 -> {
                // Building the view intent and starting it are guarded separately, and either
                // failure shows the same toast; startActivity throws when no installed app handles
                // the link.
                var intent: Intent? = null
                try {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse("https://t.me/examplechannel"))
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(),
                            fragment.getString(R.string.sSettingsTelegramNotFoundToast), Toast.LENGTH_SHORT).show()
                    return
                }
                try {
                    fragment.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(),
                            fragment.getString(R.string.sSettingsTelegramNotFoundToast), Toast.LENGTH_SHORT).show()
                }

            }
            3 -> {
                SettingsFragment.openListActivity(fragment, 1)
            }
            4 -> {
                SettingsFragment.openListActivity(fragment, 2)
            }
            5 -> {
                // The button stays disabled for the rest of this view's life, so one tap
                // reschedules the job only once.
                fragment.buttonCache.isEnabled = false
                // Cancel and reschedule the periodic auto-update job
                val jobScheduler: JobScheduler =
                        fragment.requireContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Cancelling the job first means the schedule call below replaces the earlier job
                // with the same id instead of leaving a stale one.
                jobScheduler.cancel(UpdateScheduler.JOB_ID)
                val componentName = ComponentName(fragment.requireContext(), AutoUpdateService::class.java)
                val builder = JobInfo.Builder(UpdateScheduler.JOB_ID, componentName)
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                // The period is in milliseconds, so 28,800,000 ms is 8 hours between runs.
                builder.setPeriodic(28800000L)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and above the job declares its expected download and upload byte
                    // counts, so the scheduler can weigh the network cost.
                    builder.setEstimatedNetworkBytes(2409600, 1)
                }
                // A persisted job survives a device reboot.
                builder.setPersisted(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    builder.setRequiresBatteryNotLow(true)
                jobScheduler.schedule(builder.build())
                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.sSettingsCacheCleared),
                        Toast.LENGTH_SHORT).show()
            }
            6 -> {
                if (fragment.isSecurityDisabled()) {
                    // Writing 0 ends the disabled period, because isSecurityDisabled only returns
                    // true while the stored time is later than now.
                    val prefs = fragment.getContext()?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    val e: SharedPreferences.Editor? = prefs?.edit()
                    e?.putLong("disable", 0)
                    e?.apply()
                    fragment.button26.text =
                            fragment.getString(R.string.sSettingsDisableSec)
                    Toast.makeText(fragment.context, fragment.getString(R.string.sSettingsSecEnabledToast),
                            Toast.LENGTH_SHORT).show()
                } else {
                    // When security is active, the disabling itself is left to
                    // DisableSecurityActivity.
                    fragment.startActivity(Intent(fragment.getContext(), DisableSecurityActivity::class.java))
                }
            }
            7 -> {
                val intent = Intent(fragment.context, unsafeSettings::class.java)
                fragment.startActivity(intent)
            }
            8 -> {
                val intent: Intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse(fragment.getString(R.string.sSettingsSupportUrl)))
                fragment.startActivity(intent)
            }
            else -> {
                // An id outside 0 to 8 throws, so every button must be given one of the listed
                // ids.
                throw (KotlinNullPointerException())
            }
        }
    }
}
