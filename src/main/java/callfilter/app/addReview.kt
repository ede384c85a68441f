/*
 * Review form shared by three subclasses that differ only in the kind they record: negative,
 * positive or question. Sending stores the kind and text as JSON under the number in the "Reviews"
 * preferences and makes sure the periodic delivery job exists. It then closes the screen with a
 * toast.
 */
package callfilter.app

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.core.review.ReviewScheduler
import org.json.JSONObject

/**
 * The review form for the "phone" extra. A sent review waits in the "Reviews" preferences, by
 * number, until the review job delivers it.
 */
open class ReviewActivity(private val kind: String) : ToolbarActivity(R.layout.activity_add_review) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val phone = intent.getStringExtra("phone") ?: ""
        findViewById<TextView>(R.id.reviewPhone).text = phone
        findViewById<Button>(R.id.reviewSend).setOnClickListener {
            val text = findViewById<EditText>(R.id.reviewComment).text.toString()
            // Keyed by number, so a second review of the same number replaces the first one if
            // that one is still waiting.
            getSharedPreferences("Reviews", Context.MODE_PRIVATE).edit()
                .putString(phone, JSONObject().put("kind", kind).put("text", text).toString())
                .apply()
            val reviewScheduler = ReviewScheduler()
            // Checking first keeps an already pending job and its period as they are.
            if (!reviewScheduler.isScheduled(this)) {
                reviewScheduler.schedule(this, 28800000)   // 8 hours
            }
            Toast.makeText(this, getString(R.string.reviewSavedToast), Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}

class addReview_negative : ReviewActivity("negative")

class addReview_positive : ReviewActivity("positive")

class addReview_question : ReviewActivity("question")
