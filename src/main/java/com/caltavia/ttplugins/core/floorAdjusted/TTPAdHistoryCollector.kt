/*
 * trackAdRequest inserts a request row and returns its row id. trackAdResponse then fills the
 * response columns of the row with that id. trackSentinelData inserts a row flagged as a sentinel,
 * with no session or floor. getByAdType reads back the newest rows of one ad type and unit as JSON
 * and hands them to a callback. Every read and write holds the lock on this helper instance, so
 * the methods can be called from different threads.
 */
package com.caltavia.ttplugins.core.floorAdjusted

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ad requests and their responses, kept in SQLite for the floor algorithm. Each request is a
 * row whose id is the request id; its response fills the same row. A sentinel row marks a unit for
 * which the algorithm gave no floor.
 */
class TTPAdHistoryCollector(context: Context) :
    SQLiteOpenHelper(context, "ttp_ad_history.db", null, 1) {

    /**
     * Runs only when the database file is first created. The id column is AUTOINCREMENT, so ids
     * grow with each insert, and ordering by "id DESC" puts the newest rows first. The response
     * columns are nullable because a request row exists before its response arrives.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ad_history (id INTEGER PRIMARY KEY AUTOINCREMENT, ad_type TEXT NOT NULL, " +
                "ad_unit_id TEXT NOT NULL, session_id TEXT, calculated_floor REAL, " +
                "is_sentinel INTEGER NOT NULL DEFAULT 0, requested_at INTEGER NOT NULL, " +
                "is_success INTEGER, floor_cpm REAL, ad_network TEXT, responded_at INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns SQLiteDatabase.insert's row id, which is -1 when the insert fails. Passing -1 to
     * trackAdResponse then matches no row.
     */
    fun trackAdRequest(adType: TTPAdType, sessionId: String?, calculatedFloor: Double?, adUnitId: String): Long =
        insert(adType, adUnitId, sentinel = false) {
            // A null session or floor is stored as SQL NULL, so getByAdType leaves "floor" out of
            // that row.
            put("session_id", sessionId)
            put("calculated_floor", calculatedFloor)
        }

    /**
     * The insert result is dropped here, because a sentinel row never gets a response.
     */
    fun trackSentinelData(adType: TTPAdType, adUnitKey: String) {
        insert(adType, adUnitKey, sentinel = true) {}
    }

    /**
     * The common columns go in first and the caller's block runs last, so the block could
     * overwrite them.
     */
    private fun insert(adType: TTPAdType, adUnitId: String, sentinel: Boolean, values: ContentValues.() -> Unit): Long =
        synchronized(this) {
            writableDatabase.insert("ad_history", null, ContentValues().apply {
                put("ad_type", adType.name)
                put("ad_unit_id", adUnitId)
                put("is_sentinel", if (sentinel) 1 else 0)
                put("requested_at", System.currentTimeMillis())
                values()
            })
        }

    /**
     * The row is matched by id. An unknown id updates nothing, and the row's request columns are
     * left unchanged.
     */
    fun trackAdResponse(requestId: Long, isSuccess: Boolean, floorCpm: Double?, adNetwork: String?) {
        synchronized(this) {
            writableDatabase.update("ad_history", ContentValues().apply {
                put("is_success", if (isSuccess) 1 else 0)
                put("floor_cpm", floorCpm)
                put("ad_network", adNetwork)
                put("responded_at", System.currentTimeMillis())
            }, "id = ?", arrayOf(requestId.toString()))
        }
    }

    /**
     * The unit's last HISTORY_SIZE rows, oldest first, as {"adUnitKey", "requests": [...]}; a
     * request without a response has no "success".
     */
    fun getByAdType(adType: TTPAdType, adUnitKey: String, callback: (JSONObject) -> Unit) {
        val requests = JSONArray()
        synchronized(this) {
            // The query sorts by newest id first and is limited to HISTORY_SIZE rows. For example,
            // with 120 rows for the unit it returns ids 120 down to 71.
            readableDatabase.query(
                "ad_history", null, "ad_type = ? AND ad_unit_id = ?", arrayOf(adType.name, adUnitKey),
                null, null, "id DESC", HISTORY_SIZE.toString()
            ).use { c ->
                while (c.moveToNext()) {
                    val row = JSONObject()
                        .put("id", c.getLong(c.getColumnIndexOrThrow("id")))
                        .put("sentinel", c.getInt(c.getColumnIndexOrThrow("is_sentinel")) == 1)
                        .put("requestedAt", c.getLong(c.getColumnIndexOrThrow("requested_at")))
                    // Null columns give no key at all, rather than a JSON null.
                    optDouble(c, "calculated_floor")?.let { row.put("floor", it) }
                    optDouble(c, "floor_cpm")?.let { row.put("cpm", it) }
                    val success = c.getColumnIndexOrThrow("is_success")
                    if (!c.isNull(success)) row.put("success", c.getInt(success) == 1)
                    row.putOpt("network", c.getString(c.getColumnIndexOrThrow("ad_network")))
                    requests.put(row)
                }
            }
        }
        // Reverses the newest-first list, so ids 120…71 become 71…120.
        val oldestFirst = JSONArray()
        for (i in requests.length() - 1 downTo 0) oldestFirst.put(requests.get(i))
        // The callback runs on the caller's thread after the lock is released. With no rows, it
        // still runs and gets an empty "requests" array.
        callback(JSONObject().put("adUnitKey", adUnitKey).put("requests", oldestFirst))
    }

    private fun optDouble(c: android.database.Cursor, column: String): Double? {
        val index = c.getColumnIndexOrThrow(column)
        return if (c.isNull(index)) null else c.getDouble(index)
    }

    private companion object {
        const val HISTORY_SIZE = 50
    }
}
