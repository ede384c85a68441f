/*
 * Job that drains the pending reviews stored as JSON strings in the "Reviews" preferences, POSTing
 * each one form-encoded to the server's /review path. An entry is removed only after a 2xx
 * response, and refused entries stay for the next run. The IOException thrown at the end makes
 * ServerJobService ask the scheduler for a retry.
 */
package app.core.review

import android.app.job.JobParameters
import android.content.Context
import callfilter.app.services.ServerJobService
import callfilter.app.services.openServer
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * Sends each pending review (SharedPreferences "Reviews", by number) to the numbers server and
 * drops it once the server has taken it.
 */
class ReviewService : ServerJobService() {
    override fun work(params: JobParameters) {
        val reviews = getSharedPreferences("Reviews", Context.MODE_PRIVATE)
        var refused = false
        for ((phone, value) in reviews.all) {
            val review = JSONObject(value as String)
            val body = "phone=" + URLEncoder.encode(phone, "UTF-8") +
                    "&kind=" + URLEncoder.encode(review.getString("kind"), "UTF-8") +
                    "&text=" + URLEncoder.encode(review.getString("text"), "UTF-8")
            val connection = openServer(this, "/review")
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Integer division keeps only the status class: 204 / 100 is 2 and 404 / 100 is 4.
            if (connection.responseCode / 100 == 2) {
                reviews.edit().remove(phone).apply()
            } else {
                refused = true
            }
        }
        if (refused) {
            throw IOException("The server refused a review")
        }
    }
}
