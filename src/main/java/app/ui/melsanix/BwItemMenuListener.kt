/*
 * Handles the popup menu of a row in the BwItem list. Edit opens addBWActivity prefilled with the
 * row's phone, name and type.
 */
package app.ui.melsanix

import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import callfilter.app.R
import callfilter.app.ui.melsanix.addBWActivity
import app.data.BwDatabase
import app.data.BwItem

class BwItemMenuListener(private val holder: BwItemHolder, private val view: View, private val entry: BwItem) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.editButton -> {
                val intent = Intent(view.context, addBWActivity::class.java)
                intent.putExtra("edit", true)
                intent.putExtra("phone", holder.phone?.text)
                intent.putExtra("name", holder.name?.text)
                intent.putExtra("type", entry.type)
                view.context.startActivity(intent)
            }
            R.id.deleteButton -> {
                val db = BwDatabase(view.context)
                val table = db.writableDatabase
                // Deletes every bwDB row with this phone, then reloads only the entries of the
                // same type, so the list shows what remains in that category.
                table.delete("bwDB", "phone=?", arrayOf(holder.phone?.text.toString()))
                holder.adapter.items = db.getEntriesByType(entry.type)
                holder.adapter.notifyDataSetChanged()
            }
        }
        return true
    }

}
