/*
 * A form for adding a phone number with a name to the black or white list, or for editing an
 * existing entry, driven by the intent extras "type" (1 for the black list, anything else for the
 * white list), "edit", "phone" and "name". onCreate reads the extras, fills the fields and chooses
 * the toolbar title and button text. The add button then either inserts a new BwItem through
 * BwDatabase.addEntry or, in edit mode, rewrites the matching bwDB row and the company name in
 * RecentCalls, and closes the screen.
 */
package callfilter.app.ui.melsanix

import android.content.ContentValues
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import callfilter.app.R
import app.melsanix.PhoneTextWatcher
import app.data.BwDatabase
import app.data.BwItem
import app.data.RecentCallsDatabase

@Suppress("DEPRECATION")
class addBWActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_b_w)
        
        val toolbar = findViewById(R.id.toolbar) as Toolbar
	setSupportActionBar(toolbar)
	supportActionBar?.setDisplayHomeAsUpEnabled(true)
	supportActionBar?.setHomeButtonEnabled(true)
	
	val extras = intent.extras
	// Without extras the screen opens as a new black-list entry with an empty phone field.
	var type = if (extras != null) extras.getInt("type") else 1
	var isEdit: Boolean = if (extras != null) extras.getBoolean("edit") else false
	var phone: String = if (extras != null) extras.getString("phone") ?: "" else ""	
	var name = ""
	// If we have «Edit» mode
        if (isEdit) {
            (findViewById(R.id.buttonAdd) as Button).isEnabled = true
            (findViewById(R.id.buttonAdd) as Button).text = getString(R.string.sBwEdit)
		if (extras != null) {
			// In edit mode the phone and name extras are read again to fill both fields.
			phone = extras.getString("phone").toString()
			name = extras.getString("name").toString()
		}
	}
	
	// If phone number specified - put into EditText
	if (phone != "") {
	    (findViewById(R.id.editTextPhone) as EditText).setText(phone)
	    (findViewById(R.id.buttonAdd) as Button).isEnabled = true
	}
        
        if (isEdit) {// Edit mode
            toolbar.title = getString(R.string.sBwEditTitle)
            (findViewById(R.id.buttonAdd) as Button).text = getString(R.string.sBwEditTitle)
            (findViewById(R.id.editTextName) as EditText).setText(name)
            (findViewById(R.id.editTextPhone) as EditText).setText(phone)
        } else if (type == 1) { // Black list
            toolbar.title = getString(R.string.sBwAddBlackTitle)
            (findViewById(R.id.buttonAdd) as Button).text = getString(R.string.sBwAddBlackTitle)
        } else { // White list
            toolbar.title = getString(R.string.sBwAddWhiteTitle)
            (findViewById(R.id.buttonAdd) as Button).text = getString(R.string.sBwAddWhiteButton)
        }
        setSupportActionBar(toolbar)
	
	val editText = findViewById(R.id.editTextPhone) as EditText
        editText.addTextChangedListener(object: PhoneTextWatcher(editText) {
	    
	})

	(findViewById(R.id.buttonAdd) as Button).setOnClickListener {
	    // get data from edit texts
	    val phoneReceived = (findViewById(R.id.editTextPhone) as EditText).text.toString()
	    val nameReceived = (findViewById(R.id.editTextName) as EditText).text.toString()
	    // The entry keeps the list type passed in the extras; the form has no control to change
	    // it.
	    val bwItem = BwItem(phoneReceived, type, nameReceived)

	    val bwDatabase = BwDatabase(applicationContext)
	    if (isEdit) { // we should edit black list item
		val values = ContentValues().apply {
		    put("phone", bwItem.phone)
		    put("name", bwItem.name)
		}
		// Which row to update, based on the phone number
		val selection = "phone=?"
		// The bwDB row is found by the number passed in, so an edit that changes the number
		// rewrites that row's phone instead of adding a new row.
		val selectionArgs = arrayOf(phone)
		//Update into Recent Calls
		val rcdatabase = RecentCallsDatabase(applicationContext)
		val recentValues = ContentValues().apply {
		    put("company", bwItem.name)
		}
		// Which row to update, based on the phone number
		val recentSelection = "phone=?"
		// Recent calls are matched on the number as typed, so calls from that number show the
		// edited name as their company.
		val recentSelectionArgs = arrayOf(bwItem.phone) // new phone number
		rcdatabase.getWritableDatabase().update(
		    "RecentCalls",
		    recentValues,
		    recentSelection,
		    recentSelectionArgs)
		rcdatabase.close()
		bwDatabase.getWritableDatabase().update(
		    "bwDB",
		    values,
		    selection,
		    selectionArgs)
		Toast.makeText(applicationContext, getString(R.string.sBwSavedToast), Toast.LENGTH_SHORT).show()
	    } else {
		// The toast appears only when addEntry returns true; in both branches the database is
		// closed and the screen finished afterwards.
		if (bwDatabase.addEntry(bwItem, applicationContext))
		    Toast.makeText(applicationContext, getString(R.string.sBwAddedToast), Toast.LENGTH_SHORT).show()
	    }
	    bwDatabase.close()
	    // Close current window
	    finish()
	}
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
	if (item.getItemId() == android.R.id.home) {
	    finish()
	}
	return super.onOptionsItemSelected(item)
    }
}
