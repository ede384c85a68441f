/*
 * Checks the recent calls list on MainActivity: how a row shows a call, compact mode, the empty
 * text, pull to refresh, clear all, and the popup menu of each row. Calls are stored at the
 * current time through call(), and rows are read through row(), which scrolls to the row and runs
 * the looper first. Menu actions are checked through the intent they start, the list or clipboard
 * they change, or the toast they show.
 */
package callfilter.app.ui.recent

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.data.BwDatabase
import app.data.PhoneRecord
import app.data.RecentCallsDatabase
import app.recents.PhoneHistoryHolder
import app.recents.RecentCallHolder
import callfilter.app.AppTest
import callfilter.app.ContactsStub
import callfilter.app.MainActivity
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.addReview_positive
import callfilter.app.addReview_question
import callfilter.app.app
import callfilter.app.clickPopupItem
import callfilter.app.idle
import callfilter.app.popupIds
import callfilter.app.settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentScreenTest : AppTest() {
    /**
     * Expected date text for a call made now: "Today, " followed by the hour and minute.
     */
    private val today = "Today, " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    /**
     * Stores a call at the current time in the "dd.MM.yyyy H:mm" form with an empty company.
     */
    private fun call(phone: String, type: String, typeData: String) = RecentCallsDatabase(app).insertCall(
        PhoneRecord(phone, SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault()).format(Date()), "", type, typeData), 0)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recentList)

    private fun MainActivity.row(i: Int): RecentCallHolder {
        // Scrolling first makes the adapter bind the row, so its holder exists once the looper has
        // run.
        list().scrollToPosition(i)
        idle()
        return list().findViewHolderForAdapterPosition(i) as RecentCallHolder
    }

    private fun MainActivity.emptyText() = findViewById<View>(R.id.textEmptyList).visibility

    @Test
    fun rowsShowIconLabelTodaysTimeAndContactNames() {
        // With showContacts on and the provider registered, a contact's row shows the contact name
        // and hides the phone.
        ContactsStub.register()
        settings().edit().putBoolean("showContacts", true).commit()
        call("+12125550187", "1", "103")
        call(ContactsStub.CONTACT, "6", "6091")
        val activity = open()
        val contact = activity.row(0)
        assertEquals("Alice", contact.name!!.text.toString())
        assertEquals(View.INVISIBLE, contact.phone!!.visibility)
        assertEquals(app.getString(R.string.setting_ignore_contacts), contact.type!!.text.toString())
        val blocked = activity.row(1)
        assertEquals(app.getString(R.string.sCat_3), blocked.type!!.text.toString())
        // A blocked call shows the negative icon and today's time.
        assertEquals(R.drawable.ic_negative, shadowOf(blocked.status!!.drawable).createdFromResId)
        assertEquals(today, blocked.date!!.text.toString())
    }

    @Test
    fun compactListEmptyStatePullToRefreshAndClearAll() {
        settings().edit().putBoolean("compactMode", true).commit()
        val activity = open()
        // The empty text shows while there are no calls.
        assertEquals(View.VISIBLE, activity.emptyText())
        call("+12125550187", "1", "103")
        call("+12125550187", "1", "103")
        // Calls the refresh listener directly instead of a swipe; mListener is the
        // SwipeRefreshLayout's private field.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
            activity.findViewById(R.id.swipeContainer), "mListener").onRefresh()
        // In compact mode the two calls from one number make a single row.
        assertEquals(1, activity.list().adapter!!.itemCount)
        assertEquals(View.GONE, activity.emptyText())
        shadowOf(activity).clickMenuItem(R.id.clearAll)
        // Confirming the clear-all dialog empties the list, shows the empty text again and toasts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, activity.list().adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.emptyText())
        assertEquals(app.getString(R.string.recentHaveBeenDeleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rowMenuFollowsTheCallType() {
        call("+12125550111", "1", "1091")
        call("+12125550187", "1", "103")
        call("+12125550142", "5", "204")
        call("+12125550199", "0", "0")
        val activity = open()
        // Records the item ids of each of the four rows' popups; the expected menus below follow
        // the order the calls were inserted, and a type 0 call gets only history, site and delete.
        val menus = (0..3).map { activity.row(it).menuButton!!.performClick(); popupIds() }
        assertEquals(listOf(
            listOf(R.id.history, R.id.goToSite, R.id.blockButton, R.id.whiteButton, R.id.questionButton,
                R.id.blackList, R.id.whiteList, R.id.deleteButton),
            listOf(R.id.history, R.id.goToSite, R.id.blockButton, R.id.questionButton, R.id.blackList, R.id.deleteButton),
            listOf(R.id.history, R.id.goToSite, R.id.whiteButton, R.id.questionButton, R.id.whiteList, R.id.deleteButton),
            listOf(R.id.history, R.id.goToSite, R.id.deleteButton)), menus)
    }

    @Test
    fun rowMenuOpensHistorySiteAndReviewsAddsToAListAndDeletes() {
        call("+12125550199", "0", "0")
        call("+12125550142", "5", "204")
        call("+12125550199", "0", "0")
        // Adding the rowid makes the three timestamps distinct, so the order of the rows is fixed.
        RecentCallsDatabase(app).writableDatabase.execSQL("UPDATE RecentCalls SET timestamp = timestamp + rowid")
        val activity = open()
        // Each choice reopens the first row's popup and returns the next started intent, or null
        // when the item starts nothing.
        fun choose(id: Int): Intent? {
            activity.row(0).menuButton!!.performClick()
            clickPopupItem(id)
            return shadowOf(app).nextStartedActivity
        }
        // Row 0 is the number inserted last, which has two calls, so its history shows two rows.
        val history = Robolectric.buildActivity(NumberHistory::class.java, choose(R.id.history)).setup().get()
        val historyList = history.findViewById<RecyclerView>(R.id.viewHistory)
        assertEquals(2, historyList.adapter!!.itemCount)
        assertEquals(today, (historyList.findViewHolderForAdapterPosition(0) as PhoneHistoryHolder).date!!.text.toString())
        // The site link carries the number without its plus sign.
        assertEquals("https://numbers.example/12125550199", choose(R.id.goToSite)!!.dataString)
        assertEquals(listOf(addReview_negative::class.java.name, addReview_positive::class.java.name, addReview_question::class.java.name),
            listOf(R.id.blockButton, R.id.whiteButton, R.id.questionButton).map { choose(it)!!.component!!.className })
        choose(R.id.whiteList)
        // whiteList stores the number in BwDatabase with status 2.
        assertEquals(2, BwDatabase(app).findEntry("+12125550199", app, false).status)
        assertEquals(app.getString(R.string.sRecentAddedWhite), ShadowToast.getTextOfLatestToast())
        // Deleting removes only that row's call; the other call from the same number remains, so
        // the list still has two rows.
        choose(R.id.deleteButton)
        idle()
        assertEquals(listOf("+12125550142", "+12125550199"), RecentCallsDatabase(app).getRecentCalls(1).map { it.phone })
        assertEquals(2, activity.list().adapter!!.itemCount)
        // A long press copies the row's number to the clipboard; row 0 is now the other number.
        activity.row(0).itemView.performLongClick()
        assertEquals("+12125550142", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun shortTypeDataGetsTheDefaultLabelAndKeepsAnAllowedCallsMenu() {
        // typeData shorter than three characters still gives a label and a menu: one row gets the
        // default sCat_8 label, and the other keeps the same items as the type 1 "103" row in
        // rowMenuFollowsTheCallType.
        call("+12125550142", "5", "5")
        call("+12125550187", "1", "13")
        val activity = open()
        assertEquals(app.getString(R.string.sCat_8), activity.row(0).type!!.text.toString())
        activity.row(1).menuButton!!.performClick()
        assertEquals(listOf(R.id.history, R.id.goToSite, R.id.blockButton, R.id.questionButton, R.id.blackList,
            R.id.deleteButton), popupIds())
    }

    @Test
    fun siteLinkOfACallWithAnEmptyNumberOpensTheSite() {
        // A call with an empty number still offers the site item, which opens the site's base
        // address with nothing appended.
        call("", "0", "0")
        open().row(0).menuButton!!.performClick()
        clickPopupItem(R.id.goToSite)
        assertEquals("https://numbers.example/", shadowOf(app).nextStartedActivity.dataString)
    }
}
