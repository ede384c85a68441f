/*
 * Runs calls through ScreeningService with the screen helper and checks the response flags, the
 * rows added to RecentCalls, the block notification and the ask notification with id 33. The cases
 * cover hidden numbers, the user's lists with masks, the number files and the call cache, the
 * contacts settings, turned off protection, outgoing calls, repeated rings and short or malformed
 * number files. Each verdict is read from recentRows as "phone type typeData status", and the
 * logged type and typeData differ with the rule that decided.
 */
package callfilter.app.services

import android.app.NotificationManager
import android.telecom.Call
import app.core.notify.BlockNotifier
import app.data.BwDatabase
import app.data.BwItem
import app.data.CallsCacheHelper
import callfilter.app.AppTest
import callfilter.app.ContactsStub
import callfilter.app.R
import callfilter.app.addListEntries
import callfilter.app.app
import callfilter.app.installNumberFiles
import callfilter.app.jobScheduler
import callfilter.app.notification
import callfilter.app.recentRows
import callfilter.app.screen
import callfilter.app.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.Date

class ScreeningServiceTest : AppTest() {
    /**
     * Text of the block notification, or null when none is posted.
     */
    private val blocked get() = notification(BlockNotifier.ID)

    @Test
    fun hiddenNumberIsBlockedOnlyWithBlockHiddenSet() {
        val hidden = app.getString(R.string.hiddenNum)
        // By default a hidden call is allowed; with blockHiddenSet it is disallowed, rejected and
        // kept out of the call log.
        assertFalse(screen(null).disallowCall)
        settings().edit().putBoolean("blockHiddenSet", true).commit()
        val answer = screen(null)
        assertTrue(answer.disallowCall && answer.rejectCall && answer.skipCallLog)
        // Both hidden calls are logged under the hiddenNum string, the allowed one first, each
        // with its own type and typeData.
        assertEquals(listOf("$hidden 5 5000 0", "$hidden 1 1000 0"), recentRows())
        assertEquals("$hidden: $hidden", blocked)
    }

    @Test
    fun userListsDecideAndAMaskEntryMatchesWithUseMasks() {
        addListEntries()
        settings().edit().putBoolean("useMasks", true).commit()
        assertTrue(screen("+12125550111").disallowCall)
        assertEquals("+12125550111: " + app.getString(R.string.sScreenBlackList) + ", Spammer", blocked)
        assertFalse(screen("+12125550112").disallowCall)
        // This number is not listed itself; it is blocked through the mask entry added by
        // addListEntries.
        assertTrue(screen("+13105550155").disallowCall)
        assertEquals(listOf("+12125550111 1 1091 0", "+12125550112 5 5091 0", "+13105550155 1 1091 0"), recentRows())
        // Calls decided by the lists post no ask notification.
        assertNull(notification(33))
    }

    @Test
    fun numberFileBlocksByCategoryAllowsOthersAndAsksAboutUnknownNumbers() {
        installNumberFiles()
        assertTrue(screen("+12125550187").disallowCall)
        assertEquals("+12125550187: " + app.getString(R.string.sCat_3), blocked)
        // Blocking from the number files schedules job 1766 with the phone, stripped of its plus
        // sign, in its extras, and counts the block in the "Main" preferences.
        assertEquals("12125550187", jobScheduler().getPendingJob(1766)!!.extras.getString("phone"))
        assertEquals(1, app.getSharedPreferences("Main", 0).getInt("blockCounter", 0))
        // A number the files hold with an allowed category passes without asking; an unknown
        // number passes and posts the ask notification.
        assertFalse(screen("+12125550142").disallowCall)
        assertNull(notification(33))
        assertFalse(screen("+12125550199").disallowCall)
        assertEquals(app.getString(R.string.sAskActionTitle, "+12125550199") + ": " +
                app.getString(R.string.sAskActionText), notification(33))
        // The unknown number is logged with type and typeData 0.
        assertEquals(listOf("+12125550187 1 103 0", "+12125550142 5 204 0", "+12125550199 0 0 0"), recentRows())
    }

    @Test
    fun cachedVerdictDecidesBeforeTheFiles() {
        installNumberFiles()
        val cache = CallsCacheHelper(app)
        cache.ensureCreated()
        // The files would allow this number, but this cache row with type 1 makes it blocked and
        // logged with the cached typeData, so the cache is read first.
        cache.writableDatabase.execSQL("INSERT INTO CallsCache (phone, date, company, type, type_data, timestamp) " +
                "VALUES ('+12125550142', '', 'Loans', '1', '105', 1)")
        assertTrue(screen("+12125550142").disallowCall)
        assertEquals(listOf("+12125550142 1 105 0"), recentRows())
    }

    @Test
    fun onlyContactsBlocksStrangersAndIgnoreContactsAllowsContacts() {
        ContactsStub.register()
        BwDatabase(app).addEntry(BwItem(ContactsStub.CONTACT, 1, ""), app)
        settings().edit().putBoolean("expectContacts", true).commit()
        // With expectContacts on, a number the contacts provider does not know is blocked.
        assertTrue(screen("+12125550155").disallowCall)
        assertEquals("+12125550155: " + app.getString(R.string.sBlockAllExpectContacts), blocked)
        settings().edit().putBoolean("expectContacts", false).putBoolean("ignoreContacts", true).commit()
        // Clearing bwDB removes the entry added above, so the contact's call is allowed by
        // ignoreContacts alone.
        BwDatabase(app).writableDatabase.delete("bwDB", null, null)
        assertFalse(screen(ContactsStub.CONTACT).disallowCall)
        assertEquals(listOf("+12125550155 2 209 0", ContactsStub.CONTACT + " 6 6091 0"), recentRows())
    }

    @Test
    fun turnedOffProtectionAndOutgoingCallsAreAllowedUnlogged() {
        BwDatabase(app).addEntry(BwItem("+12125550111", 1, ""), app)
        // An outgoing call is allowed even for a listed number, and so is any call while the
        // "disable" time, here a minute ahead, has not passed; neither is logged.
        assertFalse(screen("+12125550111", Call.Details.DIRECTION_OUTGOING).disallowCall)
        settings().edit().putLong("disable", Date().time + 60000).commit()
        assertFalse(screen("+12125550111").disallowCall)
        assertEquals(listOf<String>(), recentRows())
    }

    @Test
    fun secondRingWithin240sIsLoggedWithStatus1AndNotAskedAgain() {
        assertFalse(screen("+12125550155").disallowCall)
        // Clearing notifications first shows that the second ring posts no new ask notification.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        assertFalse(screen("+12125550155").disallowCall)
        assertNull(notification(33))
        // Both rings are logged; only the second has status 1.
        assertEquals(listOf("+12125550155 0 0 0", "+12125550155 0 0 1"), recentRows())
    }

    @Test
    fun aTruncatedNumberFileAllowsAndAVersion1OneDigitCategoryIsRead() {
        // A file of only four bytes cannot be read as a record file, and the call is allowed and
        // logged as unknown.
        File(app.filesDir, "zzdata").mkdirs()
        File(app.filesDir, "zzdata/db121.zdata").writeBytes("ZI".toByteArray() + byteArrayOf(0, 0))
        assertFalse(screen("+12125550187").disallowCall)
        val file = ByteArrayOutputStream()
        // A version 1 file with a one-digit category: the call is allowed and logged with type 5
        // and typeData padded to three characters.
        DataOutputStream(file).apply { writeBytes("ZI"); writeInt(1); writeByte(1); writeInt(5550123); writeByte(5) }
        File(app.filesDir, "zzdata/db131.zdata").writeBytes(file.toByteArray())
        assertFalse(screen("+13105550123").disallowCall)
        assertEquals(listOf("+12125550187 0 0 0", "+13105550123 5 005 0"), recentRows())
    }
}
