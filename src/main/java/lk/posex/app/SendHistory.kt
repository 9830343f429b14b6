/*
 * What this phone did with each SMS job of one backend: the job's state ("prepared" until its
 * parts are handed to the SIM, then "sent") and every sent / delivered result of its parts. The
 * state is what keeps a job the backend offers again from going out twice (Policy.maySend).
 */
package lk.posex.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class SendHistory(context: Context, private val server: String) :
    SQLiteOpenHelper(context, Policy.historyFile(server), null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE jobs (job TEXT PRIMARY KEY, state TEXT NOT NULL, time INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE results (job TEXT NOT NULL, part INTEGER NOT NULL, stage TEXT NOT NULL, " +
                "ok INTEGER NOT NULL, code INTEGER NOT NULL, time INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun state(job: String): String? =
        readableDatabase.rawQuery("SELECT state FROM jobs WHERE job = ?", arrayOf(job)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun prepare(job: String) = save(job, "prepared")

    /** The parts were handed to the SIM. */
    fun sent(job: String) = save(job, "sent")

    private fun save(job: String, state: String) = writableDatabase.execSQL(
        "INSERT OR REPLACE INTO jobs (job, state, time) VALUES (?, ?, ?)",
        arrayOf<Any>(job, state, System.currentTimeMillis())
    )

    /** Stores one part's result and has the running gateway report it to the backend. */
    fun result(job: String, part: Int, stage: String, ok: Boolean, code: Int) {
        writableDatabase.execSQL(
            "INSERT INTO results (job, part, stage, ok, code, time) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf<Any>(job, part, stage, if (ok) 1 else 0, code, System.currentTimeMillis())
        )
        GatewayService.report(
            server,
            JSONObject().put("type", "status").put("job", job).put("part", part)
                .put("stage", stage).put("ok", ok).put("code", code)
        )
    }
}
