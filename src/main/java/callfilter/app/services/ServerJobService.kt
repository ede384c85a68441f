package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import callfilter.app.R
import org.json.JSONException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Opens a connection to the numbers server: the "server" setting, else the default host.
 */
fun openServer(context: Context, path: String): HttpURLConnection {
    val server = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        .getString("server", null) ?: context.getString(R.string.defaultServer)
    // The setting and the path are joined as plain text, and each path starts with "/".
    return URL(server + path).openConnection() as HttpURLConnection
}

/**
 * A job that talks to the numbers server off the main thread; a failure asks for a retry.
 */
abstract class ServerJobService : JobService() {
    abstract fun work(params: JobParameters)

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the network work runs on a new thread.
        thread {
            val failed = try {
                work(params)
                false
            } catch (e: IOException) {
                // Only IOException and JSONException ask for a reschedule.
                true
            } catch (e: JSONException) {
                true
            }
            jobFinished(params, failed)
        }
        // Returning true keeps the job running until jobFinished is called.
        return true
    }

    /**
     * This asks for a reschedule when stopped early. The thread is not interrupted and may still
     * call jobFinished.
     */
    override fun onStopJob(params: JobParameters): Boolean = true
}
