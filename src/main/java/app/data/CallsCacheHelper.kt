package app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Verdicts the numbers server gave for numbers, in the table CallsCache; the newest row of a
 * number wins.
 */
class CallsCacheHelper(context: Context) : SQLiteOpenHelper(context, "CallsCache", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun ensureCreated() {
        // Writers call this before every insert or delete. IF NOT EXISTS makes it do nothing when
        // the table is already there.
        writableDatabase.execSQL(CREATE)
    }

    companion object {
        /**
         * AUTOINCREMENT never reuses a deleted row's id, so a larger id always belongs to a later
         * insert. timestamp holds epoch seconds.
         */
        private const val CREATE = "CREATE TABLE IF NOT EXISTS CallsCache (id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, phone TEXT, date TEXT, company TEXT, type TEXT, type_data TEXT, " +
                "timestamp INTEGER)"
    }
}
