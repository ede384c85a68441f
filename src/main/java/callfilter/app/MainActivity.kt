/*
 * Launcher activity that swaps RecentFragment and SettingsFragment into nav_host as the bottom
 * navigation changes, using the selected item's title as the toolbar title. On API 29 and up it
 * also asks the user for the call-screening role when the device offers it and the app does not
 * hold it yet.
 */
package callfilter.app

import android.app.role.RoleManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import callfilter.app.ui.recent.RecentFragment
import callfilter.app.ui.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The launcher screen: the recent calls and the settings, switched by the bottom navigation.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        val navView = findViewById<BottomNavigationView>(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener { item ->
            val fragment =
                if (item.itemId == R.id.navigation_settings) SettingsFragment() else RecentFragment()
            supportFragmentManager.beginTransaction().replace(R.id.nav_host, fragment).commit()
            supportActionBar?.title = item.title
            true
        }
        // Only on a fresh start: after recreation the fragment manager restores the shown fragment
        // itself, and setting the selection again would replace it through the listener.
        if (savedInstanceState == null) {
            navView.selectedItemId = R.id.navigation_recent
        }
        // The system hands calls to the screening service only while the app holds this role.
        if (Build.VERSION.SDK_INT >= 29) {
            val roleManager = getSystemService(RoleManager::class.java)
            if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
                !roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                startActivityForResult(
                    roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1)
            }
        }
    }
}
