/*
 * RecyclerView adapter for list entries: each row shows an entry's number and name. Its menu
 * button opens a popup whose item clicks go to BwItemMenuListener, together with the holder, the
 * button and that entry. The owner replaces items and calls notifyDataSetChanged itself.
 */
package app.ui.melsanix

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import app.data.BwItem
import callfilter.app.R

class BwAdapter(var items: List<BwItem>) : RecyclerView.Adapter<BwItemHolder>() {
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BwItemHolder =
        BwItemHolder(LayoutInflater.from(parent.context), parent, this)

    override fun onBindViewHolder(holder: BwItemHolder, position: Int) {
        val entry = items[position]
        holder.phone?.text = entry.phone
        holder.name?.text = entry.name
        holder.menuButton?.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            popup.menuInflater.inflate(R.menu.bw_item_menu, popup.menu)
            popup.setOnMenuItemClickListener(BwItemMenuListener(holder, view, entry))
            popup.show()
        }
    }
}
