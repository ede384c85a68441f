/*
 * Drives the black and white list screens through Robolectric: the add screen's validation and
 * save, the list's edit and delete popup actions, and a delete made after an edit left two entries
 * with one phone number. Each test seeds BwDatabase directly and builds the activity with a "type"
 * extra of 1 or 2, which selects the list shown or written. It then checks both the database and
 * the RecyclerView rows, calling idle() so posted layout work has run before view holders are
 * read.
 */
package callfilter.app

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.data.BwDatabase
import app.data.BwItem
import app.data.PhoneRecord
import app.data.RecentCallsDatabase
import app.ui.melsanix.BwItemHolder
import callfilter.app.ui.melsanix.addBWActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ListsTest : AppTest() {
    @Test
    fun addScreenAddsAValidNumberAndRefusesAWrongOne() {
        // With type 2 the new entry goes into the list that is later read back with
        // getEntriesByType(2).
        val add = Robolectric.buildActivity(addBWActivity::class.java,
            Intent(app, addBWActivity::class.java).putExtra("type", 2)).setup().get()
        val phone = add.findViewById<EditText>(R.id.editTextPhone)
        val button = add.findViewById<Button>(R.id.buttonAdd)
        // Text containing a letter disables the add button and sets the error string on the field,
        // so validation runs as the text changes, before any click.
        phone.setText("12a")
        assertFalse(button.isEnabled)
        assertEquals(app.getString(R.string.sBwNumberError), phone.error)
        phone.setText("+12125550112")
        add.findViewById<EditText>(R.id.editTextName).setText("Mom")
        button.performClick()
        // The stored item equals BwItem(phone, 2, name), so the number is kept as typed and the
        // type comes from the intent extra.
        assertEquals(listOf(BwItem("+12125550112", 2, "Mom")), BwDatabase(app).getEntriesByType(2))
        assertEquals(app.getString(R.string.sBwAddedToast), ShadowToast.getTextOfLatestToast())
        assertTrue(add.isFinishing)
    }

    @Test
    fun blackListShowsItsEntriesAndEditsAndDeletesThem() {
        BwDatabase(app).addEntry(BwItem("+12125550111", 1, "Spammer"), app)
        BwDatabase(app).addEntry(BwItem("+12125550113", 1, "Robot"), app)
        BwDatabase(app).addEntry(BwItem("+12125550112", 2, "Mom"), app)
        // A recent call for the number the edit below switches to; the check on its company after
        // saving shows that the edit also rewrites matching RecentCalls rows.
        RecentCallsDatabase(app).insertCall(PhoneRecord("+12125550119", "01.02.2026 9:30", "", "0", "0"), 0)
        val controller = Robolectric.buildActivity(BlackList::class.java,
            Intent(app, BlackList::class.java).putExtra("type", 1)).setup()
        val rows = controller.get().findViewById<RecyclerView>(R.id.bwList)
        // Runs the main looper before each lookup, because findViewHolderForAdapterPosition
        // returns null for a row not yet laid out and the cast would then fail.
        fun row(i: Int): BwItemHolder {
            idle()
            return rows.findViewHolderForAdapterPosition(i) as BwItemHolder
        }
        // Only two of the three seeded entries have type 1, so the white entry is not listed.
        assertEquals(2, rows.adapter!!.itemCount)
        controller.get().findViewById<View>(R.id.buttonAddBw).performClick()
        // The add button passes the list's type on to the add screen it starts.
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("type", 0))
        row(0).menuButton!!.performClick()
        clickPopupItem(R.id.editButton)
        // The edit item starts addBWActivity; building it from that captured intent shows the
        // intent carries the entry's current name.
        val edit = Robolectric.buildActivity(addBWActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Spammer", edit.findViewById<TextView>(R.id.editTextName).text.toString())
        edit.findViewById<EditText>(R.id.editTextPhone).setText("+12125550119")
        edit.findViewById<EditText>(R.id.editTextName).setText("Scam")
        edit.findViewById<Button>(R.id.buttonAdd).performClick()
        assertEquals("Scam", RecentCallsDatabase(app).getCallsByPhone("+12125550119")[0].company)
        // The row is only expected to show the new name after this pause and resume.
        controller.pause().resume()
        assertEquals("Scam", row(0).name!!.text.toString())
        row(0).menuButton!!.performClick()
        clickPopupItem(R.id.deleteButton)
        // Deleting the first row leaves the other type 1 entry, both in the table and as the new
        // first row.
        assertEquals(listOf(BwItem("+12125550113", 1, "Robot")), BwDatabase(app).getEntriesByType(1))
        assertEquals("+12125550113", row(0).phone!!.text.toString())
        assertEquals(1, rows.adapter!!.itemCount)
    }

    /**
     * Editing the first entry's phone into the second entry's number leaves two stored rows with
     * one phone; deleting from the list must then empty both the adapter and the RecyclerView's
     * children.
     */
    @Test
    fun deletingANumberEditedIntoADuplicateRemovesBothRows() {
        BwDatabase(app).addEntry(BwItem("+12125550111", 1, "Spammer"), app)
        BwDatabase(app).addEntry(BwItem("+12125550113", 1, "Robot"), app)
        // The "edit", "phone", "name" and "type" extras open the add screen on an existing entry
        // instead of a new one.
        val edit = Robolectric.buildActivity(addBWActivity::class.java, Intent(app, addBWActivity::class.java)
            .putExtra("edit", true).putExtra("phone", "+12125550111").putExtra("name", "Spammer").putExtra("type", 1)).setup().get()
        edit.findViewById<EditText>(R.id.editTextPhone).setText("+12125550113")
        edit.findViewById<Button>(R.id.buttonAdd).performClick()
        val rows = Robolectric.buildActivity(BlackList::class.java,
            Intent(app, BlackList::class.java).putExtra("type", 1)).setup().get().findViewById<RecyclerView>(R.id.bwList)
        idle()
        (rows.findViewHolderForAdapterPosition(0) as BwItemHolder).menuButton!!.performClick()
        clickPopupItem(R.id.deleteButton)
        // Lets posted layout work finish, so childCount is checked after the list has settled, not
        // only itemCount.
        idle()
        assertEquals(0, rows.adapter!!.itemCount)
        assertEquals(0, rows.childCount)
    }
}
