package callfilter.app.services

import android.app.job.JobParameters
import android.content.ContentValues
import app.data.CallsCacheHelper
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reports a blocked call to the numbers server and caches the verdict it answers with under the
 * number, so the next call and the cache screen use it.
 */
class BlockNotifierService : ServerJobService() {
    override fun work(params: JobParameters) {
        // Without a phone the job ends as a success and is not retried.
        val phone = params.extras.getString("phone") ?: return
        // The timestamp is in epoch seconds. A missing extra gives 0.
        val timestamp = params.extras.getInt("timestamp")
        val connection = openServer(this,
            "/check?phone=" + URLEncoder.encode(phone, "UTF-8") + "&timestamp=" + timestamp)
        val verdict = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val values = ContentValues().apply {
            // The number is stored as "+" followed by the extra, so "12125550111" becomes
            // "+12125550111".
            put("phone", "+$phone")
            put("date", SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
                .format(Date(timestamp * 1000L)))
            put("company", verdict.optString("company"))
            // A missing type or type_data throws JSONException and asks for a retry. company is
            // optional and becomes "".
            put("type", verdict.getString("type"))
            put("type_data", verdict.getString("type_data"))
            put("timestamp", timestamp)
        }
        val cache = CallsCacheHelper(this)
        cache.ensureCreated()
        cache.writableDatabase.insert("CallsCache", null, values)
    }
}
