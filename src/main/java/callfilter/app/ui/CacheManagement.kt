/*
 * Shows the phone numbers stored in the CallsCache table of CallsCacheHelper's database as one
 * comma-separated line, and lets the user wipe that table. buildPhoneList opens the database,
 * reads up to 200 rows with the highest ids, closes the database and joins the phone fields.
 * onCreate calls it once for the first text and again after the clear button deletes every row, so
 * the view shows the table as it is after the delete.
 */
package callfilter.app.ui

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import callfilter.app.R
import app.data.CallsCacheHelper
import app.data.PhoneRecord

@Suppress("DEPRECATION")
class CacheManagement : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cache_management)
	setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)
	val toolbar = findViewById(R.id.toolbar) as Toolbar
	setSupportActionBar(toolbar)
	supportActionBar?.setDisplayHomeAsUpEnabled(true)
	supportActionBar?.setHomeButtonEnabled(true)
	
	var phoneList = buildPhoneList()
	(findViewById(R.id.cachePhoneList) as TextView).text = phoneList
	
	(findViewById(R.id.button37) as Button).setOnClickListener {
	    // A separate helper is opened and closed here so the delete is done before buildPhoneList
	    // opens its own connection and reads the table again.
	    val cacheDatabase = CallsCacheHelper(this)
	    val cacheDB = cacheDatabase.getWritableDatabase()
	    cacheDB.delete("CallsCache", null, null)
	    cacheDatabase.close()
	    phoneList = buildPhoneList()
	    (findViewById(R.id.cachePhoneList) as TextView).text = phoneList
	}
	
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
	if (item.getItemId() == android.R.id.home) {
	    finish()
	}
	return super.onOptionsItemSelected(item)
    }
    
    /**
     * Returns an empty string when the table has no rows, or when the query throws
     * SQLiteException, because the cursor then stays null and the list stays empty. Rows come
     * highest id first, so with ids 5, 4 and 3 holding numbers A, B and C the result is "A, B, C".
     */
    fun buildPhoneList(): String {
	val cacheDatabase = CallsCacheHelper(this)
	var cacheRecords: ArrayList<PhoneRecord>
	cacheRecords = ArrayList()
	val cacheDB = cacheDatabase.getReadableDatabase()
	    // select all
	    val selectQuery = "SELECT  * FROM CallsCache ORDER BY id DESC LIMIT 200"
	    var c: Cursor? = null
	    try {
		c = cacheDB.rawQuery(selectQuery, null)
	    } catch (e: SQLiteException) {
		cacheRecords = ArrayList()
	    }
	    var id: Int
	    var phone: String
	    var dateFormat: String
	    var company: String
	    var type: String
	    var type_data: String
	    var timestamp: String
	    var record: PhoneRecord
	    if (c != null) {
		if (c.moveToFirst()) {
		    do {
			// looping through all rows and adding to list
			// get attributes from cursor
			id = c.getInt(c.getColumnIndex("id"))
			phone = c.getString(c.getColumnIndex("phone"))
			dateFormat = c.getString(c.getColumnIndex("date"))
			company = c.getString(c.getColumnIndex("company")) ?: "" // company may be null
			type = c.getString(c.getColumnIndex("type"))
			type_data = c.getString(c.getColumnIndex("type_data"))
			timestamp = c.getString(c.getColumnIndex("timestamp"))
			record = PhoneRecord(phone, dateFormat, company, type, type_data, timestamp = timestamp)
			// add to list
			cacheRecords.add(record)
		    } while (c.moveToNext())
		}
	    	c.close()
	}
	cacheDatabase.close()
    var phoneList = ""
    for (cacheItem in cacheRecords) {
	// The first number is taken as it is, so the result has no leading separator; every later
	// number is appended after ", ".
	if (phoneList == "")
	    phoneList = cacheItem.phone
	else
	    phoneList = ("$phoneList, ${cacheItem.phone}")
    }
    return phoneList
}
}
