/*
 * Robolectric tests of the settings tab in MainActivity. Each test opens a fresh activity on that
 * tab and drives its views. It then checks the saved preferences, started intents, toasts and
 * scheduled jobs. click returns the next intent the shadow application recorded, or null if none
 * was started, so each check reads only what that click launched.
 */
package callfilter.app.ui.settings

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import callfilter.app.AppTest
import callfilter.app.BackupActivity
import callfilter.app.DisableSecurityActivity
import callfilter.app.HelpUsActivity
import callfilter.app.MainActivity
import callfilter.app.R
import callfilter.app.app
import callfilter.app.idle
import callfilter.app.jobScheduler
import callfilter.app.settings
import callfilter.app.unsafeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

class SettingsScreenTest : AppTest() {
    private fun open(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The settings views only exist after the navigation item is clicked and idle() has run.
        activity.findViewById<View>(R.id.navigation_settings).performClick()
        idle()
        return activity
    }

    private fun MainActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun switchesSaveAndTheContactsOnesNeedThePermission() {
        val activity = open()
        assertTrue(activity.findViewById<CompoundButton>(R.id.switchNotifyIfBlock).isChecked)
        activity.click(R.id.switchNotifyIfBlock)
        assertFalse(settings().getBoolean("notifyIfBlocking", true))
        activity.click(R.id.switchIgnoreContacts)
        // READ_CONTACTS is not granted yet, so the switch asks for it with request code 61 and
        // saves nothing.
        assertEquals(61, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(settings().contains("ignoreContacts"))
        // Once the permission is granted, the show-contacts switch writes its value straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.click(R.id.switchShowContacts)
        assertTrue(settings().getBoolean("showContacts", false))
    }

    @Test
    fun buttonsOpenTheListsScreensAndLinks() {
        val activity = open()
        // The black and white list buttons open the same screen and differ only by the type extra,
        // 1 or 2.
        assertEquals(1, activity.click(R.id.blackListButton)!!.getIntExtra("type", 0))
        assertEquals(2, activity.click(R.id.whiteListButton)!!.getIntExtra("type", 0))
        assertEquals(listOf(unsafeSettings::class.java.name, BackupActivity::class.java.name),
            listOf(R.id.button32, R.id.button38).map { activity.click(it)!!.component!!.className })
        val help = Robolectric.buildActivity(HelpUsActivity::class.java, activity.click(R.id.button33)).setup().get()
        assertEquals(app.getString(R.string.helpUsTitle), help.supportActionBar!!.title)
        assertEquals(app.getString(R.string.sSettingsSupportUrl), activity.click(R.id.to4pda)!!.dataString)
        assertEquals("https://t.me/examplechannel", activity.click(R.id.imageButton3)!!.dataString)
        // With activity checking on, an intent that no installed activity matches fails to start,
        // and the screen shows the not-found toast instead.
        shadowOf(app).checkActivities(true)
        activity.click(R.id.imageButton3)
        assertEquals(app.getString(R.string.sSettingsTelegramNotFoundToast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateButtonSchedulesTheUpdateOnce() {
        val activity = open()
        activity.click(R.id.buttonCache)
        // Pending job id 89 shows the update was scheduled, and the disabled button keeps it from
        // being scheduled twice.
        assertNotNull(jobScheduler().getPendingJob(89))
        assertFalse(activity.findViewById<View>(R.id.buttonCache).isEnabled)
        assertEquals(app.getString(R.string.sSettingsCacheCleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun protectionTurnsOffForAChosenTimeAndBackOn() {
        val disable = Robolectric.buildActivity(DisableSecurityActivity::class.java, open().click(R.id.button26)).setup().get()
        disable.findViewById<View>(R.id.disable8h).performClick()
        assertTrue(disable.isFinishing)
        // 8 hours is 28,800,000 ms after now, with 5 s allowed for test run time.
        assertEquals(Date().time + 8 * 3600000.0, settings().getLong("disable", 0).toDouble(), 5000.0)
        // A fresh activity reads the future disable time and offers to turn protection back on.
        // Clicking resets the stored time to 0.
        val button = open().findViewById<Button>(R.id.button26)
        assertEquals(app.getString(R.string.sSettingsTurnOnSec), button.text.toString())
        button.performClick()
        assertEquals(0, settings().getLong("disable", -1))
        assertEquals(app.getString(R.string.sSettingsDisableSec), button.text.toString())
    }
}
