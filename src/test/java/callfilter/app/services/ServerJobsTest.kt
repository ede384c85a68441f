/*
 * Runs the app's background jobs against a local NumbersServer: the update started by a power
 * broadcast, the block report, the review upload and a failing update. A server is started for
 * each test instance and its URL saved in "Settings" before each test. refuseConnections points
 * the app at a port with nothing listening, so jobs fail and ask to be rescheduled. Each job is
 * run through runJob, which needs it already scheduled under the given id.
 */
package callfilter.app.services

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.core.notify.BlockNotifier
import app.core.review.ReviewScheduler
import app.core.review.ReviewService
import app.data.CallsCacheHelper
import callfilter.app.AppTest
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.app
import callfilter.app.idle
import callfilter.app.installNumberFiles
import callfilter.app.jobScheduler
import callfilter.app.notification
import callfilter.app.runJob
import callfilter.app.screen
import callfilter.app.settings
import callfilter.app.ui.CacheManagement
import callfilter.app.update.UpdateScheduler
import callfilter.stubs.NumbersServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class ServerJobsTest : AppTest() {
    private val server = NumbersServer().start()

    @Before
    fun pointAtTheStandIn() {
        settings().edit().putString("server", server.url).commit()
    }

    @After
    fun stopTheStandIn() = server.stop()

    /**
     * Nothing listens on port 1 of the loopback address, so every server call fails.
     */
    private fun refuseConnections() = settings().edit().putString("server", "http://127.0.0.1:1").commit()

    @Test
    fun powerBroadcastSchedulesTheUpdateWhichInstallsTheNumberFiles() {
        val cache = CallsCacheHelper(app)
        cache.ensureCreated()
        // A cached row with type 5 for this number; after the update the same number is blocked
        // with a category label, so this row no longer decides the call.
        cache.writableDatabase.execSQL("INSERT INTO CallsCache (phone, date, company, type, type_data, timestamp) " +
                "VALUES ('+13105550123', '', '', '5', '204', 1)")
        // The broadcast schedules job 89; idle lets the receiver run before runJob looks the job
        // up.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle()
        // A false isRescheduleNeeded means the update finished without asking for a retry.
        assertFalse(runJob(AutoUpdateService::class.java, 89).isRescheduleNeeded)
        assertTrue(screen("+13105550123").disallowCall)
        assertEquals("+13105550123: " + app.getString(R.string.sCat_6), notification(BlockNotifier.ID))
    }

    @Test
    fun blockReportCachesTheVerdictThatTheCacheScreenLists() {
        installNumberFiles()
        assertTrue(screen("+12125550187").disallowCall)
        // The block scheduled job 1766; running it sends one report with the phone stripped of its
        // plus sign and stores the verdict that the cache screen then lists.
        assertFalse(runJob(BlockNotifierService::class.java, 1766).isRescheduleNeeded)
        assertEquals("12125550187", server.reports.single()["phone"])
        val cacheScreen = Robolectric.buildActivity(CacheManagement::class.java).setup().get()
        assertEquals("+12125550187", cacheScreen.findViewById<TextView>(R.id.cachePhoneList).text.toString())
    }

    @Test
    fun reviewStaysPendingWhileRefusedThenIsDelivered() {
        val form = Robolectric.buildActivity(addReview_negative::class.java,
            Intent(app, addReview_negative::class.java).putExtra("phone", "+12125550187")).setup().get()
        form.findViewById<EditText>(R.id.reviewComment).setText("Robocalls")
        // Sending closes the form and keeps the review in the "Reviews" preferences, keyed by
        // phone, for ReviewService to upload.
        form.findViewById<Button>(R.id.reviewSend).performClick()
        assertTrue(form.isFinishing)
        val pending = app.getSharedPreferences("Reviews", 0)
        refuseConnections()
        // While connections are refused the job asks for a reschedule and keeps the review; once
        // the URL is restored it delivers exactly one review and removes the key.
        assertTrue(runJob(ReviewService::class.java, ReviewScheduler.JOB_ID).isRescheduleNeeded)
        assertTrue(pending.contains("+12125550187"))
        settings().edit().putString("server", server.url).commit()
        assertFalse(runJob(ReviewService::class.java, ReviewScheduler.JOB_ID).isRescheduleNeeded)
        assertEquals(mapOf("phone" to "+12125550187", "kind" to "negative", "text" to "Robocalls"), server.reviews.single())
        assertFalse(pending.contains("+12125550187"))
    }

    @Test
    fun failedUpdateAsksForARetry() {
        // Schedules job 89 first, so it is pending; after the failed run it asks for a retry and
        // stays scheduled.
        UpdateScheduler().schedule(app, 28800000)
        refuseConnections()
        assertTrue(runJob(AutoUpdateService::class.java, 89).isRescheduleNeeded)
        assertTrue(jobScheduler().getPendingJob(89) != null)
    }
}
