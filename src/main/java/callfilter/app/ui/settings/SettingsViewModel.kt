/*
 * Holds no state or behavior beyond the base ViewModel.
 */
package callfilter.app.ui.settings

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel()
