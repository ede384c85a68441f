package app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The user's black and white lists, in the database and table bwDB.
 */
class BwDatabase(context: Context) : SQLiteOpenHelper(context, "bwDB", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The table has no unique constraint on phone. Only the check in addEntry keeps one row
        // per number.
        db.execSQL("CREATE TABLE bwDB (phone TEXT, name TEXT, type INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Adds a number that is not listed yet and returns true; a listed number is left as it is.
     */
    fun addEntry(item: BwItem, context: Context): Boolean {
        val db = writableDatabase
        // The check runs before the insert, so a listed number keeps its first type. Adding a
        // black-listed number to the white list returns false and changes nothing.
        db.rawQuery("SELECT phone FROM bwDB WHERE phone = ?", arrayOf(item.phone)).use {
            if (it.count > 0) return false
        }
        val values = ContentValues().apply {
            put("phone", item.phone)
            put("name", item.name)
            put("type", item.type)
        }
        // insert returns -1 when the row could not be written.
        return db.insert("bwDB", null, values) != -1L
    }

    fun getEntriesByType(type: Int): List<BwItem> =
        query("SELECT * FROM bwDB WHERE type = ?", type.toString())

    /**
     * The exact number first; then, when masks are asked for and "useMasks" is on, an entry
     * ending in asterisks matches a number of the same length with the same leading part, each
     * asterisk standing for one digit.
     */
    fun findEntry(phone: String, context: Context, masks: Boolean): BwAnswer {
        // An exact match wins over any mask.
        val exact = query("SELECT * FROM bwDB WHERE phone = ?", phone)
        if (exact.isNotEmpty()) return BwAnswer(exact[0].type, exact[0].name)
        val useMasks = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .getBoolean("useMasks", false)
        if (masks && useMasks) {
            // LIKE treats only % and _ as wildcards, so "%*" selects the entries whose last
            // character is a literal asterisk.
            for (entry in query("SELECT * FROM bwDB WHERE phone LIKE ?", "%*")) {
                // Example: "+1212555****" gives the prefix "+1212555". "+12125550111" has the same
                // 12 characters and ends in digits, so it matches. "+121255501111" is longer, so
                // it does not.
                val prefix = entry.phone.trimEnd('*')
                if (entry.phone.length == phone.length && phone.startsWith(prefix) &&
                    phone.substring(prefix.length).all { it.isDigit() }) {
                    // When several masks fit, the first row the query returns wins.
                    return BwAnswer(entry.type, entry.name)
                }
            }
        }
        // Status 0 with an empty name means the number is on neither list.
        return BwAnswer(0, "")
    }

    private fun query(sql: String, arg: String): List<BwItem> =
        readableDatabase.rawQuery(sql, arrayOf(arg)).use { c ->
            val items = ArrayList<BwItem>()
            while (c.moveToNext()) {
                items.add(BwItem(c.getString(c.getColumnIndex("phone")),
                    c.getInt(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("name")) ?: ""))
            }
            items
        }
}
