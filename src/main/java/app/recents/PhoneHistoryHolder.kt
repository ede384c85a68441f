/*
 * Row view holder for a phone history list. It inflates the row layout and caches its phone, date
 * and status views, plus today's and yesterday's dates as dd.MM.yyyy strings that RecentAdapter
 * swaps for localized words.
 */
package app.recents

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhoneHistoryHolder(inflater: LayoutInflater, parent: ViewGroup, adapter: RecentAdapter) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.row_phone_history, parent, false)) {

    /**
     * Computed once, when the holder is built, as the current time minus 86,400,000 ms (one day).
     */
    val yesterday: String =
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 60 * 60 * 24 * 1000))
    val today: String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())

    var phone: TextView? = itemView.findViewById(R.id.phone)
    var date: TextView? = itemView.findViewById(R.id.dateTime)
    var status: ImageView? = itemView.findViewById(R.id.status)
}
