/*
 * View holder for one recent-call row. It inflates the row layout and keeps its phone, name, type,
 * status, date and menu button views. It also holds the owning RecentCallsAdapter, which lets menu
 * actions reload the list. Today's and yesterday's dates are kept as dd.MM.yyyy strings, fixed
 * when the holder is built.
 */
package app.recents

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentCallHolder(inflater: LayoutInflater, parent: ViewGroup, val adapter: RecentCallsAdapter) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.activity_row_recent, parent, false)) {

    /**
     * Yesterday is the current time minus 86,400,000 ms, one day.
     */
    val yesterday: String =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 60 * 60 * 24 * 1000))
    val today: String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())

    var phone: TextView? = itemView.findViewById(R.id.textView_phone)
    var name: TextView? = itemView.findViewById(R.id.textView_name)
    var type: TextView? = itemView.findViewById(R.id.textView_type)
    var status: ImageView? = itemView.findViewById(R.id.imageView_status)
    var date: TextView? = itemView.findViewById(R.id.textView_date)
    var menuButton: ImageButton? = itemView.findViewById(R.id.imageButton)
}
