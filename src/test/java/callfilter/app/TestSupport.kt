/*
 * Shared helpers for the Robolectric tests in this package. They give the application and its
 * "Settings" preferences, a looper pump, and ways to drive the screening service and job services
 * as the system would. Others read results back from the RecentCalls table, posted notifications
 * and the last popup menu, seed list entries and number files, and register a contacts provider.
 * Test classes extend AppTest for the runner and use these helpers in turn: seed data, run the
 * component, then read the results.
 */
package callfilter.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentProvider
import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.telecom.CallScreeningService
import app.data.BwDatabase
import app.data.BwItem
import app.data.RecentCallsDatabase
import callfilter.app.services.ScreeningService
import callfilter.stubs.NumbersServer
import filter.app.bwlist.BwListRestorer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.shadows.ShadowJobService
import java.io.File
import java.time.Duration
import java.util.Date

/**
 * Abstract, so JUnit runs only its subclasses, which inherit the runner annotation.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest

/**
 * A getter, so each use fetches the application of the running test instead of keeping one across
 * tests.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

fun settings(): SharedPreferences = app.getSharedPreferences("Settings", 0)

/**
 * Runs the main looper's tasks due within the next second of simulated time, including delayed
 * posts, not just those already due.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** Hands a call to the screening service as the system does and returns its answer. */
fun screen(phone: String?, direction: Int = Call.Details.DIRECTION_INCOMING): CallScreeningService.CallResponse {
    // Each call sets up a new service instance, so nothing carries over in the service between
    // screenings.
    val service = Robolectric.setupService(ScreeningService::class.java)
    val details = CallDetailsBuilder.newBuilder().setCallDirection(direction)
    // With a null phone no handle is set, which is how a hidden number reaches the service.
    if (phone != null) details.setHandle(Uri.fromParts("tel", phone, null))
    service.onScreenCall(details.build())
    // Reads the response from the last respondToCall; get() throws if the service never responded.
    return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
}

/** RecentCalls rows, oldest first, as "phone type typeData status". */
fun recentRows(): List<String> = RecentCallsDatabase(app).readableDatabase
    .rawQuery("SELECT * FROM RecentCalls ORDER BY rowid", null).use { c ->
        generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(3)} ${c.getString(4)} ${c.getInt(6)}" else null }.toList()
    }

/** Title and text of a posted notification. */
fun notification(id: Int): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
    .getNotification(id)?.extras?.let {
        "${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}"
    }

fun jobScheduler(): JobScheduler = app.getSystemService(JobScheduler::class.java)

/** Runs the pending job with this id as the system would and waits until it finishes. */
fun runJob(service: Class<out JobService>, id: Int): ShadowJobService {
    // The job must already be scheduled under this id, and its extras are handed to the service as
    // the system would.
    val job = jobScheduler().getPendingJob(id)!!
    val instance = Robolectric.setupService(service)
    // Only the job id and extras are filled in; every other parameter is null, zero or false.
    instance.onStartJob(JobParameters(null, null, id, job.extras, null, null, 0, false, false, false, null, null, null))
    val shadow = Shadow.extract<ShadowJobService>(instance)
    // Polls every 20 ms for up to ten seconds of wall-clock time, because the job may finish on
    // another thread; on timeout the shadow is returned unfinished.
    val end = Date().time + 10000
    while (!shadow.isJobFinished && Date().time < end) Thread.sleep(20)
    return shadow
}

/** Lists a black entry, a white entry and a black mask entry. */
fun addListEntries() {
    val db = BwDatabase(app)
    db.addEntry(BwItem("+12125550111", 1, "Spammer"), app)
    db.addEntry(BwItem("+12125550112", 2, "Mom"), app)
    // The type 1 entry ending in four asterisks is the mask entry, which ScreeningServiceTest
    // matches against an unlisted number when useMasks is on.
    db.addEntry(BwItem("+1310555****", 1, "Mask"), app)
}

/** Puts the stand-in's number database files where the screening service reads them. */
fun installNumberFiles() {
    // The archive is written and the target directory created before restore is given the cache
    // path, the archive name and the target path.
    File(app.cacheDir, "data.zip").writeBytes(NumbersServer().dataZip())
    File(app.filesDir, "zzdata").mkdirs()
    BwListRestorer().restore(app.cacheDir.path, "/data.zip", app.filesDir.path + "/zzdata")
}

/** The list of the popup menu shown last. */
fun popupList(): ListView {
    // Descends through first children from the popup's content view until it reaches the ListView;
    // a popup without one ends in a cast failure.
    var view: View = shadowOf(app).latestPopupWindow.contentView
    while (view !is ListView) view = (view as ViewGroup).getChildAt(0)
    return view
}

/**
 * Item ids in menu order, so a position can be found by id.
 */
fun popupIds(): List<Int> = popupList().adapter.let { menu -> (0 until menu.count).map { (menu.getItem(it) as MenuItem).itemId } }

/**
 * Clicks by position; indexOf gives -1 for an id not in the menu.
 */
fun clickPopupItem(id: Int) = popupList().performItemClick(null, popupIds().indexOf(id), 0)

/** The contacts app, answering PhoneLookup for one contact. */
class ContactsStub : ContentProvider() {
    // Every query gets the same three columns, and the single row is added only when the last path
    // segment equals CONTACT, so any other number gets an empty cursor.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME))
            .apply { if (uri.lastPathSegment == CONTACT) addRow(arrayOf(1, CONTACT, "Alice")) }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val CONTACT = "+12125550100"

        /**
         * Registers the provider under the contacts authority; with granted false, READ_CONTACTS
         * is left ungranted.
         */
        fun register(granted: Boolean = true) {
            Robolectric.setupContentProvider(ContactsStub::class.java, ContactsContract.AUTHORITY)
            if (granted) shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        }
    }
}
