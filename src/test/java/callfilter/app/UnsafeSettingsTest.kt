/*
 * Drives the unsafeSettings screen and the CacheManagement screen it opens. Switches are clicked
 * and their values read back from the "Settings" preferences. The contacts-only switch goes
 * through a permission request, which the test answers by calling onRequestPermissionsResult
 * itself. The cache tests write rows straight into CallsCache, then check the comma-separated
 * number list the screen shows, also after clearing and when the table is missing.
 */
package callfilter.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import app.data.CallsCacheHelper
import callfilter.app.ui.CacheManagement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UnsafeSettingsTest : AppTest() {
    @Test
    fun switchesSaveTheirSettingsAndTheCacheScreenOpens() {
        val screen = Robolectric.buildActivity(unsafeSettings::class.java).setup().get()
        // Each switch starts off, so one click turns it on; the key list below is in the same
        // order as these ids.
        for (id in listOf(R.id.switchCompactMode, R.id.switchHideContacts, R.id.switchUseMasks, R.id.notAskNotification, R.id.blockHidden)) {
            screen.findViewById<View>(id).performClick()
        }
        assertEquals(listOf(true, true, true, true, true),
            listOf("compactMode", "hideContacts", "useMasks", "notAsk", "blockHiddenSet").map { settings().getBoolean(it, false) })
        // button36 opens the cache management screen.
        screen.findViewById<View>(R.id.button36).performClick()
        assertEquals(CacheManagement::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun onlyContactsIsSavedOnceThePermissionIsGranted() {
        val screen = Robolectric.buildActivity(unsafeSettings::class.java).setup().get()
        val switch = screen.findViewById<CompoundButton>(R.id.blockAllExpectContacts)
        switch.performClick()
        // The click does not save at once; it requests a permission with code 62, and the result
        // decides.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(62, request.requestCode)
        // A denial turns the switch back off, leaves expectContacts false and shows a toast.
        screen.onRequestPermissionsResult(62, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(switch.isChecked)
        assertFalse(settings().getBoolean("expectContacts", false))
        assertEquals(app.getString(R.string.sAccessToContactsNotGranted), ShadowToast.getTextOfLatestToast())
        switch.performClick()
        // The permission is granted first and then the result delivered; with both, expectContacts
        // is saved.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        screen.onRequestPermissionsResult(62, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(settings().getBoolean("expectContacts", false))
    }

    @Test
    fun cacheScreenListsTheNewestNumbersAndClears() {
        val cache = CallsCacheHelper(app)
        cache.ensureCreated()
        // Both rows get the same timestamp of 1, and the screen lists the number inserted later
        // first.
        for (phone in listOf("+12125550187", "+12125550142")) {
            cache.writableDatabase.execSQL("INSERT INTO CallsCache (phone, date, company, type, type_data, timestamp) " +
                    "VALUES (?, '', '', '1', '103', 1)", arrayOf(phone))
        }
        val screen = Robolectric.buildActivity(CacheManagement::class.java).setup().get()
        val list = screen.findViewById<TextView>(R.id.cachePhoneList)
        assertEquals("+12125550142, +12125550187", list.text.toString())
        // button37 clears the cache, leaving the list text empty.
        screen.findViewById<View>(R.id.button37).performClick()
        assertEquals("", list.text.toString())
    }

    @Test
    fun cacheScreenShowsNoNumbersWhenTheCacheQueryFails() {
        // Without the table the screen's query fails; the activity still starts and the list stays
        // empty.
        CallsCacheHelper(app).writableDatabase.execSQL("DROP TABLE CallsCache")
        val screen = Robolectric.buildActivity(CacheManagement::class.java).setup().get()
        assertEquals("", screen.findViewById<TextView>(R.id.cachePhoneList).text.toString())
    }
}
