package app.data

/**
 * One call or cached verdict: type and typeData are the codes the screening rules and the lists
 * read; timestamp, in epoch seconds, identifies a stored call.
 */
data class PhoneRecord(
    val phone: String,
    val date: String,
    var company: String,
    var type: String,
    var typeData: String,
    val timestamp: String? = null
)
