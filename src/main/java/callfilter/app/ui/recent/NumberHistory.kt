/*
 * Lists the recent calls recorded for one phone number, passed as the "phone" extra, using
 * RecentCallsDatabase.getCallsByPhone and RecentAdapter. The list is filled once in onCreate and
 * rebuilt from the database on each swipe-to-refresh, which reuses the same database object and
 * number.
 */
package callfilter.app.ui.recent

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import callfilter.app.R
import app.data.PhoneRecord
import app.data.RecentCallsDatabase
import app.recents.RecentAdapter

@Suppress("DEPRECATION")
class NumberHistory : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_history)
        setSupportActionBar(findViewById<Toolbar?>(R.id.toolbar))
	val toolbar: Toolbar = findViewById(R.id.toolbar)
	setSupportActionBar(toolbar)
	supportActionBar?.setDisplayHomeAsUpEnabled(true)
	supportActionBar?.setHomeButtonEnabled(true)
	
	val extras = intent.extras
	// A missing extra or a missing phone value falls back to the string "0", and the query runs
	// with that as the number.
	val phone: String = if (extras != null) extras.getString("phone") ?: "0" else "0"
	val rcdatabase = RecentCallsDatabase(this)
	val phoneHistory: List<PhoneRecord> = rcdatabase.getCallsByPhone(phone)
	// Set up the RecyclerView
        with (findViewById<RecyclerView>(R.id.viewHistory)) {
            layoutManager = LinearLayoutManager(applicationContext)
            adapter = RecentAdapter(phoneHistory)
        }
        
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipeRefreshLayout.setOnRefreshListener({
	    val historyList = findViewById<RecyclerView>(R.id.viewHistory)
	    // A new adapter is built from a fresh query so calls logged while the screen is open
	    // appear; the spinner is then stopped by hand, because the reload finishes inside this
	    // listener.
	    historyList.adapter = RecentAdapter(rcdatabase.getCallsByPhone(phone))
	    historyList.adapter?.notifyDataSetChanged()
	    findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
        })
        
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
	if (item.getItemId() == android.R.id.home) {
	    finish()
	}
	return super.onOptionsItemSelected(item)
    }
}
