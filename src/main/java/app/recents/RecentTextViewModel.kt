package app.recents

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds display text as LiveData, starting with a fixed placeholder string.
 */
class RecentTextViewModel : ViewModel() {

    val text = MutableLiveData<String>()

    init {
        text.value = "Recent text"
    }
}
