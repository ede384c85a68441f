/*
 * Copies a recent-call row's displayed phone number to the system clipboard on long press, labels
 * the clip with a localized string and confirms with a short toast.
 */
package app.recents

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import callfilter.app.R

class CopyPhoneListener(private val holder: RecentCallHolder, private val context: Context?) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        val clipboard: ClipboardManager = holder.itemView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(context?.getString(R.string.sRecentPhone), holder.phone?.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(v!!.context, context?.getString(R.string.sBwNumCopied), Toast.LENGTH_SHORT).show()
        // Returning true marks the long press as consumed.
        return true
    }
}
