package app.recents

import e.o.n
import e.o.t

/**
 * Holds the recent screen text, starting as "Recent text".
 */
class RecentTextViewModel : t() {

    val text = n<String>()

    init {
        text.g("Recent text")
    }
}
