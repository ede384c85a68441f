/*
 * Posts the notification for a screened call, titled with the number and showing the given text,
 * on its own channel. On API 26 and up the channel is created before every post. Every call reuses
 * ID 34, so a newer notification replaces the one still shown instead of stacking beside it.
 */
package app.core.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import callfilter.app.R

/**
 * Posts the "call blocked" notification, titled with the number.
 */
class BlockNotifier(private val context: Context) {
    fun show(phone: String, text: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_negative)
            .setContentTitle(phone)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        manager.notify(ID, notification)
    }

    companion object {
        const val CHANNEL = "CallFilter_block"
        const val ID = 34
    }
}
