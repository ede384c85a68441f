/*
 * Binds PhoneRecord entries into PhoneHistoryHolder rows, picking a status icon from the record
 * type and rewriting the stored date text. A date from today or yesterday becomes a localized word
 * plus a time in the app's time format. Any other date is reformatted with the app's full
 * date-time format.
 */
package app.recents

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.R
import app.data.PhoneRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentAdapter(dataSet: List<PhoneRecord>) : RecyclerView.Adapter<PhoneHistoryHolder>() {

    var items: List<PhoneRecord> = dataSet

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneHistoryHolder {
        val inflater = LayoutInflater.from(parent.context)
        return PhoneHistoryHolder(inflater, parent, this)
    }

    override fun onBindViewHolder(holder: PhoneHistoryHolder, position: Int) {
        val entry = items[position]

        // A type outside the listed codes leaves the icon view unchanged.
        when (entry.type) {
            "0", "3" -> holder.status?.setImageResource(R.drawable.ic_question)
            "1", "2" -> holder.status?.setImageResource(R.drawable.ic_negative)
            "4", "5", "6" -> holder.status?.setImageResource(R.drawable.ic_positive)
        }

        holder.phone?.text = entry.phone
        val context = holder.phone?.context
        val today = context?.getString(R.string.sRecentToday) ?: ""
        val yesterday = context?.getString(R.string.sRecentYesterday) ?: ""

        // Replace today's and yesterday's dates with the localized words
        var date = entry.date.replace(holder.today, "$today,")
        date = date.replace(holder.yesterday, "$yesterday,")

        // The stored date is expected as day, month, year and an H:mm time, so a time part such as
        // 9:15 parses with it.
        val parseFormat = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        val entryDate = parseFormat.parse(entry.date)

        // A changed string means the day part matched the holder's today or yesterday string, so
        // only the time is shown after the word. Otherwise the whole timestamp is reformatted.
        // Without a context, the replaced or raw string is shown as it is.
        if (date != entry.date) {
            if (date.startsWith(today) && context != null) {
                val todayTimeFormat =
                    SimpleDateFormat(context.getString(R.string.timeFormat), Locale.getDefault())
                date = "$today, ${todayTimeFormat.format(entryDate ?: Date())}"
            }

            if (date.startsWith(yesterday) && context != null) {
                val yesterdayTimeFormat =
                    SimpleDateFormat(context.getString(R.string.timeFormat), Locale.getDefault())
                date = "$yesterday, ${yesterdayTimeFormat.format(entryDate ?: Date())}"
            }
        } else {
            if (context != null) {
                val entryDateFormat =
                    SimpleDateFormat(context.getString(R.string.dateTimeFormat), Locale.getDefault())
                date = entryDateFormat.format(entryDate ?: Date())
            }
        }

        holder.date?.text = date
    }


}
