/*
 * Settings screen that mirrors six boolean switches into the "Settings" shared preferences.
 * onCreate first checks each switch whose stored flag is true, then attaches a SwitchListener
 * carrying an index, so restoring state happens before any listener exists and writes nothing
 * back. Each toggle is routed to one save method; turning on "expectContacts" is only stored once
 * READ_CONTACTS is granted, either at once or in onRequestPermissionsResult. Views come from
 * findCachedView, which keeps each findViewById result by id.
 */
package callfilter.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import callfilter.app.ui.CacheManagement
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.HashMap

class unsafeSettings : AppCompatActivity() {

    /**
     * Writes asynchronously through apply; mode 0 equals MODE_PRIVATE, the mode onCreate uses to
     * read the same "Settings" file.
     */
    private fun saveHideContacts(bool: Boolean) {
        val settingsDB =  getSharedPreferences("Settings",0)
        val e = settingsDB?.edit()
        e?.putBoolean("hideContacts",bool)
        e?.apply()
    }

    private fun saveNotAsk(bool: Boolean) {
        val settingsDB =  getSharedPreferences("Settings",0)
        val e = settingsDB?.edit()
        e?.putBoolean("notAsk",bool)
        e?.apply()
    }

    private fun saveUseMasks(bool: Boolean) {
        val settingsDB =  getSharedPreferences("Settings",0)
        val e = settingsDB?.edit()
        e?.putBoolean("useMasks",bool)
        e?.apply()
    }

    /**
     * The stored key is "blockHiddenSet", which onCreate reads to restore the blockHidden switch.
     */
    private fun saveBlockHiddenSet(bool: Boolean) {
        val settingsDB =  getSharedPreferences("Settings",0)
        val e = settingsDB?.edit()
        e?.putBoolean("blockHiddenSet",bool)
        e?.apply()
    }
    private fun saveCompactMode(bool: Boolean) {
        val settingsDB =  getSharedPreferences("Settings",0)
        val e = settingsDB?.edit()
        e?.putBoolean("compactMode",bool)
        e?.apply()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsafe_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        //Load Settings
        val sharedPref = applicationContext.getSharedPreferences("Settings",Context.MODE_PRIVATE)
        if (sharedPref?.getBoolean("compactMode",false) == true) {
            val swCompactMode: SwitchMaterial = findCachedView(R.id.switchCompactMode) as SwitchMaterial
            swCompactMode.isChecked = true
        }

        if (sharedPref?.getBoolean("hideContacts",false) == true) {
            val swHideContacts: SwitchMaterial = findCachedView(R.id.switchHideContacts) as SwitchMaterial
            swHideContacts.isChecked = true
        }

        if (sharedPref?.getBoolean("useMasks",false) == true) {
            val swUseMasks:SwitchMaterial = findCachedView(R.id.switchUseMasks) as SwitchMaterial
            swUseMasks.isChecked = true
        }

        // This key is written only by updateExpectContacts and onRequestPermissionsResult, not by
        // a plain save method.
        if (sharedPref?.getBoolean("expectContacts",false) == true) {
            val swExpectContacts: SwitchMaterial = findCachedView(R.id.blockAllExpectContacts) as SwitchMaterial
            swExpectContacts.isChecked = true
        }

        if (sharedPref?.getBoolean("blockHiddenSet",false) == true) {
            val switchHidden: SwitchMaterial = findCachedView(R.id.blockHidden) as SwitchMaterial
            switchHidden.isChecked = true
        }
        if (sharedPref?.getBoolean("notAsk",false) == true) {
            val swNotAsk: SwitchMaterial = findCachedView(R.id.notAskNotification) as SwitchMaterial
            swNotAsk.isChecked = true
        }
         //Setting up listeners
        (findCachedView(R.id.switchCompactMode) as SwitchMaterial).setOnCheckedChangeListener(SwitchListener(0,this))
        (findCachedView(R.id.switchHideContacts) as SwitchMaterial).setOnCheckedChangeListener(SwitchListener(1,this))
        (findCachedView(R.id.switchUseMasks) as SwitchMaterial).setOnCheckedChangeListener(SwitchListener(2,this))
        (findCachedView(R.id.notAskNotification) as SwitchMaterial).setOnCheckedChangeListener(SwitchListener(3,this))
        (findCachedView(R.id.blockHidden) as SwitchMaterial).setOnCheckedChangeListener(SwitchListener(4,this))
        (findCachedView(R.id.blockAllExpectContacts) as SwitchMaterial).setOnCheckedChangeListener(SwitchListener(5,this))
        (findCachedView(R.id.button36) as Button).setOnClickListener(object: View.OnClickListener {
            // Opens CacheManagement; button36 is the only control here that is not a switch.
            override fun onClick(v: View?) {
                val actvIntent = Intent(this@unsafeSettings, CacheManagement::class.java)
                this@unsafeSettings.startActivity(actvIntent)
            }
        })
    }
    /**
     * Maps a fixed index to a preference: 0 compactMode, 1 hideContacts, 2 useMasks, 3 notAsk, 4
     * blockHiddenSet, 5 expectContacts through the permission path. Because it is nested, it can
     * call the activity's private save methods on the instance it holds, and it keeps a reference
     * to that activity for as long as the switch holds the listener.
     */
    class SwitchListener(private val index:Int, private val settings: unsafeSettings): CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when(index){
                0->settings.saveCompactMode(isChecked)
                1->settings.saveHideContacts(isChecked)
                2->settings.saveUseMasks(isChecked)
                3->settings.saveNotAsk(isChecked)
                4->settings.saveBlockHiddenSet(isChecked)
                // Index 5 passes the activity along so the permission request is made against it.
                5->settings.updateExpectContacts(isChecked,settings)
                else->throw NullPointerException()
            }
        }
    }

    /**
     * Enabling stores true only when READ_CONTACTS is already granted; otherwise it starts a
     * request with code 62 and leaves the preference untouched until onRequestPermissionsResult.
     * Disabling writes false with no permission check.
     */
    private fun updateExpectContacts(active: Boolean, activity: unsafeSettings) {
        if(active) {
            if(ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED){
                if(activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), 62)
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), 62)
                }
            } else {//permission is granted
                val settingsDB = activity.applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                settingsDB?.edit()?.putBoolean("expectContacts", active).let{it?.apply()}
            }
        } else {
            activity.applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()?.putBoolean("expectContacts", active)?.let{settingsDB ->
                settingsDB.apply()
            }
        }
    }
    /**
     * The up arrow closes this screen; the event is still passed to the superclass, and its result
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            this@unsafeSettings.finish()
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Only the first grant result is looked at, and the live permission state is read again before
     * writing true. On denial or an empty result (an interrupted request), a toast is shown and
     * the switch is unchecked; that state change fires SwitchListener index 5, which writes false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when(ContextCompat.checkSelfPermission(this@unsafeSettings, Manifest.permission.READ_CONTACTS)){
                PackageManager.PERMISSION_GRANTED -> {
                    val settingsDB = getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    settingsDB?.edit()?.putBoolean("expectContacts", true).let{it?.apply()}
                }
            }
        } else {
            //permission not granted
            Toast.makeText(this@unsafeSettings, getString(R.string.sAccessToContactsNotGranted), Toast.LENGTH_SHORT).show()
            (findCachedView(R.id.blockAllExpectContacts) as SwitchMaterial).isChecked = false
        }
    }

    /** Cache to store link to UI elements of layout for faster access. */
    private var viewCache:HashMap<Int, View>? = null

    /**
     * Creates the map on first use; an id not yet cached is looked up with findViewById, stored
     * and returned. Later calls with the same id return the stored view, so each switch is looked
     * up once even though onCreate asks for it twice.
     */
    fun findCachedView(inputIndex:Int): View? {
        if(viewCache== null) viewCache = HashMap<Int,View>()
        if(viewCache?.get(inputIndex) == null) {
            viewCache?.put(inputIndex, findViewById<View>(inputIndex))
            return viewCache?.get(inputIndex)
        }else{
            return viewCache?.get(inputIndex)
        }
    }
}
