/*
 * Holds a search query as LiveData whose first value is an empty string.
 */
package app.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SearchViewModel: ViewModel() {

    val query = MutableLiveData<String>()

    init {
        query.value = ""
    }

}
