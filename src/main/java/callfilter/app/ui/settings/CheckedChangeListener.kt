/*
 * Routes a switch's checked-state change to one of the SettingsFragment preference setters, chosen
 * by the id given when SettingsFragment attaches the listener: 0 is notify-if-blocking, 1 is
 * ignore-contacts, 2 is show-contacts, and any other id throws.
 */
package callfilter.app.ui.settings

import android.widget.CompoundButton

@Suppress("DEPRECATION")
class CheckedChangeListener(private val id: Int, private val fragment: SettingsFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        when (id) {
            0 -> {
                SettingsFragment.setNotifyIfBlocking(fragment, isChecked)
            }
            2 -> {
                SettingsFragment.setShowContacts(fragment, isChecked)
            }
            1 -> {
                SettingsFragment.setIgnoreContacts(fragment, isChecked)
            }
            else -> {
                throw NullPointerException()
            }
        }
    }
}
