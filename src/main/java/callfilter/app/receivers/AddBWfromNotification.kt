/*
 * Handles a broadcast fired from a notification action: for "addWhiteList" it stores the "phone"
 * extra in BwDatabase and shows a confirmation toast, then in every case cancels notification 33
 * and broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so the notification shade closes.
 */
package callfilter.app.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import callfilter.app.R
import app.data.BwDatabase
import app.data.BwItem

class AddBWfromNotification : BroadcastReceiver(){

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.getStringExtra("action")
        when (action) {
            "addWhiteList" -> {
                // A missing phone extra skips both the insert and the toast, but the notification
                // is still dismissed below.
                intent.getStringExtra("phone")?.let {
                    BwDatabase(context).addEntry(BwItem(it, 2, ""), context)
                    Toast.makeText(context, String.format(context.getString(R.string.sBwAddedWhiteToast), it), Toast.LENGTH_SHORT).show()
                }
            }
            "addBlackList" -> {

            }
        }
        // Close the notification after the click action is performed.
        val closeDialogs = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(33)
        context.sendBroadcast(closeDialogs)
    }
}
