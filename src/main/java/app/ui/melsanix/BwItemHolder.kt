package app.ui.melsanix

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R

/**
 * Row holder for the black and white lists; keeps its adapter so menu actions can reload it.
 */
class BwItemHolder(inflater: LayoutInflater, parent: ViewGroup, val adapter: BwAdapter) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.row_bw_item, parent, false)) {

    /**
     * These are nullable because findViewById gives null for an id missing from the layout. The
     * adapter then skips that view with ?.
     */
    var phone: TextView? = itemView.findViewById(R.id.bwPhone)
    var name: TextView? = itemView.findViewById(R.id.bwName)
    var menuButton: ImageButton? = itemView.findViewById(R.id.bwMenu)
}
