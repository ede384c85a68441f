/*
 * Handles the choices in a recent-call row's popup menu. Review and history items start activities
 * with the row's phone text as the "phone" extra. The list items add the number to BwDatabase. The
 * delete item removes the call record. After any data change, the recent calls are reloaded from
 * RecentCallsDatabase into the holder's adapter and every row is redrawn. Activities are started
 * from the clicked view's context, while toast strings come from the constructor context.
 */
package app.recents

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.addReview_positive
import callfilter.app.addReview_question
import callfilter.app.ui.recent.NumberHistory
import app.data.BwDatabase
import app.data.BwItem
import app.data.PhoneRecord
import app.data.RecentCallsDatabase

class RecentMenuItemListener(private val holder: RecentCallHolder, private val call: PhoneRecord, private val view: View, private val context: Context) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.history -> {
                val i = Intent(view.context, NumberHistory::class.java)
                i.putExtra("phone", holder.phone?.text)
                view.context.startActivity(i)
            }
            // Drops a leading '+' so the bare number goes into the page path.
            R.id.goToSite -> {
                var phone = holder.phone?.text.toString()
                if (phone.startsWith("+")) {
                    phone = phone.substring(1)
                }
                val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://numbers.example/$phone"))
                view.context.startActivity(i)
            }
            R.id.whiteButton -> {
                val i = Intent(view.context, addReview_positive::class.java)
                // The edit flag is set for the positive and negative review screens but not for
                // the question screen.
                i.putExtra("edit", true)
                i.putExtra("phone", holder.phone?.text)
                view.context.startActivity(i)
            }
            R.id.blockButton -> {
                val i = Intent(view.context, addReview_negative::class.java)
                i.putExtra("edit", true)
                i.putExtra("phone", holder.phone?.text)
                view.context.startActivity(i)
            }
            R.id.questionButton -> {
                val i = Intent(view.context, addReview_question::class.java)
                i.putExtra("phone", holder.phone?.text)
                view.context.startActivity(i)
            }
            R.id.whiteList -> {
                val db = BwDatabase(view.context)
                // Type 2 here and type 1 in the blackList branch tell the two list entries apart.
                // The toast and the refresh run only when addEntry returns true.
                if (db.addEntry(BwItem(holder.phone?.text.toString(), 2, ""), view.context)) {
                    Toast.makeText(view.context, context.getString(R.string.sRecentAddedWhite), Toast.LENGTH_SHORT).show()
                    val recentCalls = RecentCallsDatabase(view.context)
                    // Replaces the adapter's data, then redraws all rows, because positions may
                    // have shifted.
                    holder.adapter.updateCalls(recentCalls.getRecentCalls(1))
                    holder.adapter.notifyDataSetChanged()
                }
            }
            R.id.blackList -> {
                val db = BwDatabase(view.context)
                if (db.addEntry(BwItem(holder.phone?.text.toString(), 1, ""), view.context)) {
                    Toast.makeText(view.context, context.getString(R.string.sRecentAddedBlack), Toast.LENGTH_SHORT).show()
                    val recentCalls = RecentCallsDatabase(view.context)
                    holder.adapter.updateCalls(recentCalls.getRecentCalls(1))
                    holder.adapter.notifyDataSetChanged()
                }
            }
            R.id.deleteButton -> {
                // The record's timestamp serves as its row key, and a record without one is left
                // untouched.
                if (call.timestamp != null) {
                    val recentCalls = RecentCallsDatabase(view.context)
                    recentCalls.deleteById(call.timestamp!!)
                    holder.adapter.updateCalls(recentCalls.getRecentCalls(1))
                    holder.adapter.notifyDataSetChanged()
                }
            }
        }
        // Every item, handled or not, is reported as consumed.
        return true
    }
}
