/*
 * Tests BackupActivity end to end. Saving an archive shares it through a chooser, and restoring it
 * brings back the settings and the black list. A file that is not an archive restores nothing, and
 * a failure while packing shares nothing.
 */
package callfilter.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.data.BwDatabase
import app.data.BwItem
import app.data.PhoneRecord
import app.data.RecentCallsDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class BackupTest : AppTest() {
    /**
     * Clicks the load button, then answers the file-pick request it started with RESULT_OK and the
     * archive's URI, as a picker would.
     */
    private fun restore(backup: BackupActivity, archive: Uri) {
        backup.findViewById<View>(R.id.buttonLoadFrom).performClick()
        val pick = shadowOf(backup).nextStartedActivityForResult
        shadowOf(backup).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(archive))
    }

    private fun BackupActivity.status() = findViewById<TextView>(R.id.textStatus).text.toString()

    @Test
    fun savedArchiveIsSharedAndRestoresTheSettingsAndLists() {
        settings().edit().putBoolean("useMasks", true).commit()
        BwDatabase(app).addEntry(BwItem("+12125550111", 1, "Spammer"), app)
        RecentCallsDatabase(app).insertCall(PhoneRecord("+12125550111", "01.02.2026 9:30", "", "1", "1091"), 0)
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        backup.findViewById<View>(R.id.buttonSaveBackupTo).performClick()
        assertTrue(backup.status().contains(app.getString(R.string.messageBackupCreated)))
        // The started activity wraps the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Wipes the settings and the list table so the restore has to recreate them.
        settings().edit().clear().commit()
        BwDatabase(app).writableDatabase.delete("bwDB", null, null)
        // The shared EXTRA_STREAM URI is the saved archive, fed straight back in.
        restore(backup, share.getParcelableExtra(Intent.EXTRA_STREAM)!!)
        assertTrue(backup.status().contains(app.getString(R.string.messageBackupHasRestored)))
        assertTrue(settings().getBoolean("useMasks", false))
        assertEquals(1, BwDatabase(app).findEntry("+12125550111", app, false).status)
    }

    @Test
    fun aFileThatIsNotABackupRestoresNothing() {
        settings().edit().putBoolean("useMasks", true).commit()
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        restore(backup, Uri.fromFile(File(app.cacheDir, "notes.gzz").apply { writeText("not an archive") }))
        // The status is exactly the not-found message followed by a space and a newline.
        assertEquals(app.getString(R.string.messageBackupNotFound) + " \n", backup.status())
        // useMasks is still set, which shows the settings were not overwritten.
        assertTrue(settings().getBoolean("useMasks", false))
    }

    @Test
    fun anArchiveThatFailsToPackIsNotShared() {
        // A directory at backup/RecentCalls in the cache blocks writing a file of that name, which
        // makes packing fail.
        File(app.cacheDir, "backup/RecentCalls").mkdirs()
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        backup.findViewById<View>(R.id.buttonSaveBackupTo).performClick()
        assertTrue(backup.status().contains(app.getString(R.string.messageBackupFailed)))
        // No share intent was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
