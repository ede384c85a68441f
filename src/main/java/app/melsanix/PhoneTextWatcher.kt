/*
 * Enables the add button of addBWActivity only while the phone field holds at least two characters
 * that match an optional plus, then digits, then optional asterisks. On a mismatch it also sets an
 * error on the field. Only afterTextChanged does any work, and it reads the field through the
 * activity by id rather than through the Editable it is given.
 */
package app.melsanix

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import callfilter.app.R
import callfilter.app.ui.melsanix.addBWActivity

abstract class PhoneTextWatcher(private val textView: TextView) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        val text = textView.text.toString()
        // the watched view belongs to addBWActivity
        val activity = textView.context as addBWActivity
        // Under two characters the button is disabled without setting an error, so a field that
        // has just been cleared shows no message.
        if(activity.findViewById<EditText>(R.id.editTextPhone).length() < 2) {
            activity.findViewById<Button>(R.id.buttonAdd).isEnabled = false
        } else {
            val mobiPattern: Regex = "\\+?[0-9]+\\**".toRegex()
            // matches needs the whole text to fit the pattern, so "+7912**" passes while "12*3"
            // and "+" fail.
            if(activity.findViewById<EditText>(R.id.editTextPhone).text.matches(mobiPattern)) {
                activity.findViewById<Button>(R.id.buttonAdd).isEnabled = true
            } else {
                activity.findViewById<Button>(R.id.buttonAdd).isEnabled = false
                activity.findViewById<EditText>(R.id.editTextPhone).error = activity.getString(R.string.sBwNumberError)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}
