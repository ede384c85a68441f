package app.data

/**
 * A user's list entry: type 1 is the black list, type 2 the white list.
 */
data class BwItem(val phone: String, val type: Int, val name: String)
