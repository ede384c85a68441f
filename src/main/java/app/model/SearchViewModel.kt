package app.model

import e.o.n
import e.o.t

/**
 * Holds the search query, starting as an empty string.
 */
class SearchViewModel: t() {

    val query = n<String>()

    init {
        query.g("")
    }

}
