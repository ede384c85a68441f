/*
 * Checks how MainActivity starts: it opens on the recent calls list, the settings navigation item
 * swaps in the settings screen, and it asks for the call screening role only while the app does
 * not hold it.
 */
package callfilter.app

import android.app.role.RoleManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.data.PhoneRecord
import app.data.RecentCallsDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun opensOnTheRecentCallsAndTheSettingsItemShowsTheSettings() {
        // One stored call gives the recent list exactly one row at start.
        RecentCallsDatabase(app).insertCall(PhoneRecord("+12125550187", "01.02.2026 9:30", "", "1", "103"), 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recentList).adapter!!.itemCount)
        activity.findViewById<View>(R.id.navigation_settings).performClick()
        idle()
        // After the switch the recent list is gone from the view tree, a settings switch is
        // present and the action bar title follows.
        assertNull(activity.findViewById(R.id.recentList))
        assertNotNull(activity.findViewById(R.id.switchNotifyIfBlock))
        assertEquals(app.getString(R.string.title_settings), activity.supportActionBar!!.title)
    }

    @Test
    fun asksForTheCallScreeningRoleOnlyWhenNotHeld() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        // With the role available, the first launch starts a role request whose role name extra is
        // checked below.
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val asking = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(RoleManager.ROLE_CALL_SCREENING,
            shadowOf(asking).nextStartedActivityForResult.intent.getStringExtra("android.intent.extra.ROLE_NAME"))
        // Once the role is held, a fresh launch starts no activity for result.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        val holding = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(holding).nextStartedActivityForResult)
    }
}
