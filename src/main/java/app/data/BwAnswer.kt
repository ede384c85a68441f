package app.data

/**
 * The list verdict for a number: status is the matching entry's type (0 when none), who its name.
 */
data class BwAnswer(val status: Int, val who: String)
