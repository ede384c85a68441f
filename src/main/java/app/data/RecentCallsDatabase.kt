/*
 * SQLite store for the call log. insertCall stamps each row with the current time in epoch
 * seconds, the query methods map rows back into PhoneRecord objects, and deleteById removes rows
 * by that timestamp. The status column is written but is not read back into PhoneRecord.
 */
package app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The log of screened calls, in the database and table RecentCalls; timestamp is in epoch
 * seconds and identifies a call.
 */
class RecentCallsDatabase(context: Context) : SQLiteOpenHelper(context, "RecentCalls", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE RecentCalls (phone TEXT, date TEXT, company TEXT, type TEXT, " +
                "type_data TEXT, timestamp INTEGER, status INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun insertCall(record: PhoneRecord, status: Int) {
        val values = ContentValues().apply {
            put("phone", record.phone)
            put("date", record.date)
            put("company", record.company)
            put("type", record.type)
            put("type_data", record.typeData)
            // The record's own timestamp is ignored and the row gets the insertion time, so two
            // calls inserted within the same second share a timestamp.
            put("timestamp", System.currentTimeMillis() / 1000)
            put("status", status)
        }
        writableDatabase.insert("RecentCalls", null, values)
    }

    /**
     * Mode 1 lists every call, newest first; mode 2 only the newest call of each number.
     */
    fun getRecentCalls(mode: Int): List<PhoneRecord> =
        if (mode == 2)
            /**
             * With MAX in an aggregate, SQLite fills the bare columns from the row holding that
             * maximum, so each number shows the type and date of its newest call.
             */
            query("SELECT phone, date, company, type, type_data, MAX(timestamp) AS timestamp " +
                    "FROM RecentCalls GROUP BY phone ORDER BY timestamp DESC")
        else
            query("SELECT * FROM RecentCalls ORDER BY timestamp DESC, rowid DESC")

    fun getCallsByPhone(phone: String): List<PhoneRecord> =
        query("SELECT * FROM RecentCalls WHERE phone = ? ORDER BY timestamp DESC, rowid DESC", phone)

    /**
     * Removes every row with this timestamp, which can be more than one call when several were
     * logged in the same second.
     */
    fun deleteById(timestamp: String) {
        writableDatabase.delete("RecentCalls", "timestamp = ?", arrayOf(timestamp))
    }

    private fun query(sql: String, vararg args: String): List<PhoneRecord> =
        readableDatabase.rawQuery(sql, args).use { c ->
            val records = ArrayList<PhoneRecord>()
            while (c.moveToNext()) {
                records.add(PhoneRecord(c.getString(c.getColumnIndex("phone")),
                    c.getString(c.getColumnIndex("date")),
                    c.getString(c.getColumnIndex("company")) ?: "",
                    c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("type_data")),
                    c.getString(c.getColumnIndex("timestamp"))))
            }
            records
        }
}
