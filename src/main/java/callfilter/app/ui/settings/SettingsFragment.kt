/*
 * Builds the settings screen: it restores three switches from the "Settings" shared preferences,
 * then gives every control a ClickListener or CheckedChangeListener whose integer id picks the
 * action. Those listeners call back into the companion helpers, which write the preferences or
 * request READ_CONTACTS. They also call into isSecurityDisabled and the two exposed buttons. The
 * only stored state is the "Settings" preferences file, which this fragment shares with
 * ClickListener, and ClickListener clears its "disable" key.
 */
package callfilter.app.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import callfilter.app.BlackList
import callfilter.app.R
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

@Suppress("DEPRECATION")
class SettingsFragment : Fragment() {
    /**
     * Both buttons are looked up on each access through requireView, which throws if called before
     * onCreateView or after onDestroyView.
     */
    val buttonCache: Button get() = requireView().findViewById(R.id.buttonCache)
    val button26: Button get() = requireView().findViewById(R.id.button26)

    /**
     * The "disable" key holds an epoch time in milliseconds, and security counts as disabled until
     * that moment. For example, a stored value of now plus 60,000 gives true for the next minute,
     * while the default 0 or a missing context gives false.
     */
    fun isSecurityDisabled(): Boolean {
        val prefs = context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val timeToDisable = prefs?.getLong("disable", 0)
        return timeToDisable != null && timeToDisable > System.currentTimeMillis()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val model = ViewModelProvider(this).get(SettingsViewModel::class.java)
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val switchNotifyIfBlock: CompoundButton = view.findViewById(R.id.switchNotifyIfBlock)
        val switchIgnoreContacts: CompoundButton = view.findViewById(R.id.switchIgnoreContacts)
        val switchShowContacts: CompoundButton = view.findViewById(R.id.switchShowContacts)
        val blackListButton: View = view.findViewById(R.id.blackListButton)
        val whiteListButton: View = view.findViewById(R.id.whiteListButton)
        val textView14: TextView = view.findViewById(R.id.textView14)
        val button32: View = view.findViewById(R.id.button32)
        val to4pda: View = view.findViewById(R.id.to4pda)
        val button33: View = view.findViewById(R.id.button33)
        val button38: View = view.findViewById(R.id.button38)
        val imageButton3: View = view.findViewById(R.id.imageButton3)
        val prefs = activity?.getApplicationContext()
                ?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // Only true values are applied, so a switch whose preference is false keeps the checked
        // state set by the layout. notifyIfBlocking defaults to true and the other two default to
        // false.
        if (prefs?.getBoolean("notifyIfBlocking", true) == true) {
            switchNotifyIfBlock.isChecked = true
        }
        if (prefs?.getBoolean("ignoreContacts", false) == true) {
            switchIgnoreContacts.isChecked = true
        }
        if (prefs?.getBoolean("showContacts", false) == true) {
            switchShowContacts.isChecked = true
        }
        // Ids 3 and 4 open the same list activity, with type 1 or 2.
        blackListButton.setOnClickListener(ClickListener(3, this))
        whiteListButton.setOnClickListener(ClickListener(4, this))
        // The label shows the current security state here, and ClickListener id 6 changes it again
        // when security is turned back on.
        if (isSecurityDisabled()) {
            button26.text = getString(R.string.sSettingsTurnOnSec)
        }
        textView14.text = "0.97.0"
        buttonCache?.setOnClickListener(ClickListener(5, this))
        button26.setOnClickListener(ClickListener(6, this))
        button32.setOnClickListener(ClickListener(7, this))
        // Checked-change listeners are attached only after the saved states are restored above, so
        // restoring does not call the setters and rewrite the preferences.
        switchNotifyIfBlock.setOnCheckedChangeListener(CheckedChangeListener(0, this))
        switchIgnoreContacts.setOnCheckedChangeListener(CheckedChangeListener(1, this))
        switchShowContacts.setOnCheckedChangeListener(CheckedChangeListener(2, this))
        to4pda.setOnClickListener(ClickListener(8, this))
        button33.setOnClickListener(ClickListener(0, this))
        button38.setOnClickListener(ClickListener(1, this))
        imageButton3.setOnClickListener(ClickListener(2, this))
    }

    companion object {
        const val DEFAULT_CODE = 0
        /**
         * Writes the switch value with apply, which saves in the background without blocking the
         * caller; when the fragment has no context, nothing is written.
         */
        fun setNotifyIfBlocking(fragment: SettingsFragment, status: Boolean) {
            val prefs = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val e = prefs?.edit()
            e?.putBoolean("notifyIfBlocking", status)
            e?.apply()
        }

        /**
         * Turning the option off always writes false. Turning it on writes true only when
         * READ_CONTACTS is already granted; otherwise it requests the permission through the
         * activity with code 61 and leaves the stored value as it was.
         */
        fun setIgnoreContacts(fragment: SettingsFragment, status: Boolean) {
            if (status) {
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(fragment.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS),
                                61)
                    } else {
                        ActivityCompat.requestPermissions(fragment.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS),
                                61)
                    }
                } else {
                    val prefs = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    val e = prefs?.edit()
                    e?.putBoolean("ignoreContacts", status)
                    e?.apply()
                }
            } else {
                val prefs = fragment.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                val e = prefs?.edit()
                e?.putBoolean("ignoreContacts", status)
                e?.apply()
            }
        }

        /**
         * Follows the same flow as setIgnoreContacts for the showContacts key, but with request
         * code 62, so a permission result can tell the two requests apart.
         */
        fun setShowContacts(fragment: SettingsFragment, status: Boolean) {
            if (status) {
                if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(fragment.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS),
                                62)
                    } else {
                        ActivityCompat.requestPermissions(fragment.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS),
                                62)
                    }
                } else {
                    val prefs = fragment.getContext()?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    val e = prefs?.edit()
                    e?.putBoolean("showContacts", status)
                    e?.apply()
                }
            } else {
                val prefs = fragment.getContext()?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                val e = prefs?.edit()
                e?.putBoolean("showContacts", status)
                e?.apply()
            }
        }

        /**
         * Starts BlackList with a "type" extra in a Bundle; ClickListener passes 1 for the black
         * list button and 2 for the white list button.
         */
        fun openListActivity(fragment: SettingsFragment, type: Int) {
            val intent = Intent(fragment.getContext(), BlackList::class.java)
            val b = Bundle()
            b.putInt("type", type)
            intent.putExtras(b)
            fragment.startActivity(intent)
        }
    }
}
