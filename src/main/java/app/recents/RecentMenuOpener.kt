/*
 * Opens a popup menu on a recent-call row. The menu resource is chosen from the call's type and
 * the third character of typeData, and RecentMenuItemListener is attached to handle the choice.
 */
package app.recents

import android.view.View
import androidx.appcompat.widget.PopupMenu
import callfilter.app.R
import app.data.PhoneRecord

class RecentMenuOpener(private val holder: RecentCallHolder, private val call: PhoneRecord) : View.OnClickListener {
    override fun onClick(view: View) {
        val context = holder.phone?.context
        val popup = if (context != null) PopupMenu(context, view) else null
        val menu: Int = when (call.type) {
            "1" -> {
                // For type 1 and for types 5 and 6, a third typeData character of 9 selects the
                // lists menu instead.
                if (call.typeData[2].toString() != "9")
                    R.menu.recent_list_menu_blocked
                else
                    R.menu.recent_list_menu_lists
            }
            "5", "6" -> {
                if (call.typeData[2].toString() != "9")
                    R.menu.recent_list_menu_ok
                else
                    R.menu.recent_list_menu_lists
            }
            else -> R.menu.recent_list_menu
        }
        popup?.menuInflater?.inflate(menu, popup.menu)
        popup?.setOnMenuItemClickListener(RecentMenuItemListener(holder, call, view, context!!))
        popup?.show()
    }
}
