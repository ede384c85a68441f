/*
 * Binds PhoneRecord entries to RecentCallHolder rows, showing for each row a status icon, the
 * number or a contact name, a relative or full date, and a reason label. The contact name is
 * looked up only when the "showContacts" setting is on and READ_CONTACTS is granted. Binding can
 * rewrite item.type and item.typeData in place. It also attaches a menu opener and a long-click
 * copy listener to each row. updateCalls swaps the list without notifying the RecyclerView.
 */
package app.recents

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.data.PhoneRecord
import callfilter.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentCallsAdapter(
    private var calls: List<PhoneRecord>,
    private val activity: AppCompatActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast holds because onCreateViewHolder only ever creates RecentCallHolder.
        val holder = holder as RecentCallHolder
        val item = calls[position]
        holder.status?.run {
            // A type with no branch here, such as "7", keeps whatever icon the recycled row last
            // showed.
            when (item.type) {
                "0", "3" -> setImageResource(R.drawable.ic_question)
                "1", "2" -> setImageResource(R.drawable.ic_negative)
                "4", "5", "6" -> setImageResource(R.drawable.ic_positive)
            }
        }
        holder.phone?.text = item.phone
        var name: String? = null
        holder.phone?.context?.let { cntxt ->
            val phone = item.phone
            val sharedPref: SharedPreferences? =
                cntxt.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            // A missing preference counts as false, so by default no contact lookup is done.
            if (sharedPref?.getBoolean("showContacts", false) == true) {
                if (cntxt.checkSelfPermission(
                        Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // name stays null when the setting is off, the permission is missing, the
                    // cursor is null or no contact matches.
                    name = cntxt.contentResolver.let { resolver ->
                        val cursor = resolver.query(
                            Uri.withAppendedPath(
                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(phone)
                            ),
                            Array<String>(1) { ContactsContract.PhoneLookup.DISPLAY_NAME },
                            null, null, null
                        )
                        // also closes the cursor after the first row is read, while the let still
                        // returns the display name or null.
                        cursor?.let { c ->
                            if (c.moveToFirst()) {
                                c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                            } else {
                                null
                            }.also {
                                if (!c.isClosed) {
                                    c.close()
                                }
                            }
                        }
                    }
                }
            }
        }
        if (name != null) {
            holder.name?.text = name
            holder.name?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the number's space in the layout while the name is
            // shown.
            holder.phone?.visibility = View.INVISIBLE
        } else {
            holder.name?.text = ""
            holder.name?.visibility = View.INVISIBLE
            holder.phone?.visibility = View.VISIBLE
        }
        val todayStr = holder.phone?.context?.getString(R.string.sRecentToday) ?: ""
        val yesterDayStr = holder.phone?.context?.getString(R.string.sRecentYesterday) ?: ""
        var date = item.date
        // The replacements are case-sensitive; if neither holder.today nor holder.yesterday
        // occurs, date still equals item.date, which the check below relies on.
        date = date.replace(holder.today, "$todayStr,", false)
        date = date.replace(holder.yesterday, "$yesterDayStr,", false)
        // The stored text is expected in the form "dd.MM.yyyy H:mm", e.g. day, month and year
        // joined by dots, a space, then an hour without a leading zero and two-digit minutes.
        val parsedDate = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault()).parse(item.date)
        // An unchanged string means an older call, shown with the full date-time format from
        // resources.
        if (date == item.date) {
            date = holder.phone?.context?.let { cntxt ->
                SimpleDateFormat(cntxt.getString(R.string.dateTimeFormat), Locale.getDefault())
                    .format(parsedDate ?: Date())
            } ?: date
        } else {
            // A today marker is replaced by the label followed by the time alone, formatted from
            // parsedDate.
            if (date.contains(todayStr)) {
                date = holder.phone?.context?.let { cntxt ->
                    "$todayStr, " + SimpleDateFormat(
                        cntxt.getString(R.string.timeFormat),
                        Locale.getDefault()
                    ).format(parsedDate ?: Date())
                } ?: date
            }
            // The yesterday check runs after the today check, on the already rewritten string.
            if (date.contains(yesterDayStr)) {
                date = holder.phone?.context?.let { cntxt ->
                    "$yesterDayStr, " + SimpleDateFormat(
                        cntxt.getString(R.string.timeFormat),
                        Locale.getDefault()
                    ).format(parsedDate ?: Date())
                } ?: date
            }
        }
        holder.date?.text = date

        var typeStr = ""
        // typeData "0" shows the action-required label in red and skips the company suffix.
        if (item.typeData == "0") {
            typeStr = holder.phone?.context?.getString(R.string.sResentActionReq).toString()
            holder.type?.setTextColor(Color.rgb(207, 113, 113))
        } else {
            // A typeData shorter than three characters is rebuilt as the type plus "08", so its
            // third character always exists and reads "8".
            if (item.typeData.length < 3) {
                // A type other than "1", "5", "2" and "6" is set to "1" when typeData is rebuilt.
                if ((item.type != "1") and (item.type != "5") and (item.type != "2") and (item.type != "6")) item.type =
                    "1"
                // Because item is the list's own record, later binds of this position see the
                // rebuilt typeData and skip this step.
                item.typeData = item.type + "08"
            }
            // the third character of typeData selects the label
            val num = item.typeData[2].toString()
            // With "9", the label depends on type, and any type not listed, such as "0" or "3",
            // falls to the self-contact label.
            if (num == "9") {
                when (item.type) {
                    "1" -> typeStr =
                        holder.phone?.context?.getString(R.string.sRecentBlackList).toString()
                    "2" -> typeStr =
                        holder.phone?.context?.getString(R.string.unsafe_blockExpectContacts)
                            .toString()
                    "4" -> typeStr =
                        holder.phone?.context?.getString(R.string.unsafe_blockExpectContacts)
                            .toString()
                    "5" -> typeStr =
                        holder.phone?.context?.getString(R.string.sRecentWhiteList).toString()
                    "6" -> typeStr =
                        holder.phone?.context?.getString(R.string.setting_ignore_contacts)
                            .toString()
                    else -> typeStr =
                        holder.phone?.context?.getString(R.string.sRecentSelfContact).toString()
                }
            }
            // Third characters "0" to "8" each map to one label, and any other character leaves
            // typeStr empty.
            if (num == "0")
                typeStr =
                    holder.phone?.context?.getString(R.string.hiddenNum).toString()
            if (num == "1")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_1).toString()
            if (num == "2")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_2).toString()
            if (num == "3")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_3).toString()
            if (num == "4")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_4).toString()
            if (num == "5")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_5).toString()
            if (num == "6")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_6).toString()
            if (num == "7")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_7).toString()
            if (num == "8")
                typeStr =
                    holder.phone?.context?.getString(R.string.sCat_8).toString()
            // A company value other than "0" or empty is appended after a comma, e.g. the category
            // label, then ", ", then the company text.
            if (item.company != "0" && item.company != "") typeStr += ", " + item.company
            holder.type?.setTextColor(Color.rgb(90, 90, 90))
        }
        holder.type?.text = typeStr
        // Both listeners are set again on every bind so a recycled row acts on its current item.
        holder.menuButton?.setOnClickListener(RecentMenuOpener(holder, item))
        holder.itemView.setOnLongClickListener(CopyPhoneListener(holder, holder.phone?.context))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The adapter passes itself to each holder it creates.
        return RecentCallHolder(LayoutInflater.from(activity), parent, this)
    }

    override fun getItemCount(): Int {
        return calls.size
    }

    fun updateCalls(newCalls: List<PhoneRecord>) {
        // Callers must notify the adapter themselves before the new list shows on screen.
        calls = newCalls
    }
}
