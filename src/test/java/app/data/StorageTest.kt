/*
 * Tests of the storage classes: exact and mask lookups in the lists, refusal of a number that is
 * already listed, and the ordering and per-number grouping of the recent-call queries.
 */
package app.data

import callfilter.app.AppTest
import callfilter.app.addListEntries
import callfilter.app.app
import callfilter.app.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageTest : AppTest() {
    @Test
    fun findEntryMatchesBothListsAndMasksOnlyWithUseMasks() {
        addListEntries()
        val db = BwDatabase(app)
        assertEquals(BwAnswer(1, "Spammer"), db.findEntry("+12125550111", app, true))
        assertEquals(BwAnswer(2, "Mom"), db.findEntry("+12125550112", app, true))
        // Not listed exactly, and mask entries are skipped while useMasks is off.
        assertEquals(0, db.findEntry("+13105550199", app, true).status)
        settings().edit().putBoolean("useMasks", true).commit()
        assertEquals(BwAnswer(1, "Mask"), db.findEntry("+13105550199", app, true))
        // This number is one digit longer than the one the mask matched, so the length check
        // rejects it.
        assertEquals(0, db.findEntry("+131055501999", app, true).status)
        // masks = false skips mask entries even with useMasks on.
        assertEquals(0, db.findEntry("+13105550199", app, false).status)
    }

    @Test
    fun addEntryRefusesANumberAlreadyListed() {
        val db = BwDatabase(app)
        assertTrue(db.addEntry(BwItem("+12125550111", 1, "A"), app))
        assertFalse(db.addEntry(BwItem("+12125550111", 2, "B"), app))
        assertEquals(listOf(BwItem("+12125550111", 1, "A")), db.getEntriesByType(1))
        assertEquals(listOf<BwItem>(), db.getEntriesByType(2))
    }

    @Test
    fun recentCallsListEveryCallOrTheNewestOfEachNumber() {
        val db = RecentCallsDatabase(app)
        for ((phone, type) in listOf("+1" to "0", "+2" to "1", "+1" to "5")) {
            db.insertCall(PhoneRecord(phone, "", "", type, type + "0"), 0)
        }
        // All three inserts may land in the same second, so adding rowid makes the timestamps
        // distinct and ordered by insertion.
        db.writableDatabase.execSQL("UPDATE RecentCalls SET timestamp = timestamp + rowid")
        assertEquals(listOf("+1 5", "+2 1", "+1 0"), db.getRecentCalls(1).map { it.phone + " " + it.type })
        assertEquals(listOf("+1 5", "+2 1"), db.getRecentCalls(2).map { it.phone + " " + it.type })
        // Newest first: the type 5 call was inserted after the type 0 call.
        assertEquals(listOf("5", "0"), db.getCallsByPhone("+1").map { it.type })
    }
}
