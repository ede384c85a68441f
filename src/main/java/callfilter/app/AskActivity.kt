/*
 * Screen started with a "phone" extra that offers three choices for that number: a negative
 * review, a question review, or adding it to the white list through the AddBWfromNotification
 * broadcast receiver. Each choice closes the screen, and the review choices pass the number on as
 * the "phone" extra.
 */
package callfilter.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import callfilter.app.receivers.AddBWfromNotification

/**
 * Opened from the ask notification: the number with the notification's three choices.
 */
class AskActivity : ToolbarActivity(R.layout.activity_ask) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty number rather than null.
        val phone = intent.getStringExtra("phone") ?: ""
        findViewById<TextView>(R.id.askPhone).text = phone
        findViewById<Button>(R.id.askBlock).setOnClickListener {
            open(Intent(this, addReview_negative::class.java), phone)
        }
        findViewById<Button>(R.id.askQuestion).setOnClickListener {
            open(Intent(this, addReview_question::class.java), phone)
        }
        findViewById<Button>(R.id.askNotBlock).setOnClickListener {
            sendBroadcast(Intent(this, AddBWfromNotification::class.java)
                .putExtra("action", "addWhiteList").putExtra("phone", phone))
            finish()
        }
    }

    private fun open(intent: Intent, phone: String) {
        startActivity(intent.putExtra("phone", phone))
        finish()
    }
}
