/*
 * Three buttons pause protection for 1, 8 or 24 hours. Each stores the wall-clock end time, in
 * milliseconds, under "disable" in the "Settings" preferences, then shows a toast and closes.
 */
package callfilter.app

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import java.util.concurrent.TimeUnit

/**
 * Turns protection off for a chosen time: "disable" holds the end of it, in ms.
 */
class DisableSecurityActivity : ToolbarActivity(R.layout.activity_disable_security) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hoursByButton = mapOf(R.id.disable1h to 1L, R.id.disable8h to 8L, R.id.disable24h to 24L)
        for ((button, hours) in hoursByButton) {
            findViewById<Button>(button).setOnClickListener {
                // For example, pressing the 8-hour button at 1,000,000 ms stores 1,000,000 +
                // 28,800,000 = 29,800,000.
                getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                    .putLong("disable", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours))
                    .apply()
                Toast.makeText(this, getString(R.string.disableToast), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
