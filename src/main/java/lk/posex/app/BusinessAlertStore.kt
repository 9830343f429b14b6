/*
 * Keeps business alerts in SQLite as three tables. `alerts` holds one row per (site, user_id,
 * event_id). `groups` holds a running count and a dismissed flag per (site, user_id, business_key,
 * kind). `state` holds a single `opened_ms` cutoff. `accept` inserts a row, bumps or creates its
 * group counter and calls `publish` inside one transaction. `opened` raises the cutoff, rebuilds
 * every counter from rows newer than it, then starts a background job that deletes older rows in
 * batches. Every read filters on the same cutoff, so rows waiting for deletion are already hidden,
 * and each render or publish callback runs before the transaction commits.
 */
package lk.posex.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Process
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Durable store for business alerts.
 *
 * Every received row is kept with its timestamps and open state, while notifications are rendered
 * from bounded, indexed pages.
 */
class BusinessAlertStore private constructor(context: Context) :
    SQLiteOpenHelper(context, "business-alert-inbox.db", null, 1) {
    init {
        // Write-ahead logging lets `readableDatabase` reads in `page` proceed while the background
        // cleanup thread holds the writer.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Guards `cleanup` so at most one deletion job is queued or running; a call made while it is
     * set returns without scheduling anything.
     */
    private val cleaning = AtomicBoolean(false)
    private val cleaner: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE state (id INTEGER PRIMARY KEY, opened_ms INTEGER NOT NULL)")
        // Seeds the only `state` row with cutoff 0, so `opened(db)` always finds a row to read.
        db.execSQL("INSERT INTO state VALUES (1, 0)")
        // The UNIQUE constraint on (site, user_id, event_id) makes a redelivered event conflict,
        // which `accept` uses to skip double counting.
        db.execSQL("""CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, site TEXT NOT NULL, user_id TEXT NOT NULL,
            event_id INTEGER NOT NULL, business_key TEXT NOT NULL, kind TEXT NOT NULL, title TEXT NOT NULL, body TEXT NOT NULL,
            business_id TEXT NOT NULL, business_name TEXT NOT NULL, branch TEXT NOT NULL, timezone TEXT NOT NULL,
            event_ms INTEGER NOT NULL, boundary_ms INTEGER NOT NULL, received_ms INTEGER NOT NULL,
            UNIQUE(site,user_id,event_id))""")
        // The two composite indexes serve `page` with and without a kind filter, newest `_id`
        // first; the two timestamp indexes serve the cutoff filters and batch deletes.
        db.execSQL("CREATE INDEX alerts_group ON alerts(site,user_id,business_key,kind,_id DESC)")
        db.execSQL("CREATE INDEX alerts_scope ON alerts(site,user_id,business_key,_id DESC)")
        db.execSQL("CREATE INDEX alerts_received ON alerts(received_ms)")
        db.execSQL("CREATE INDEX alerts_boundary ON alerts(boundary_ms)")
        // Per-group counters and dismissal flags.
        db.execSQL("""CREATE TABLE groups (site TEXT NOT NULL,user_id TEXT NOT NULL,business_key TEXT NOT NULL,
            kind TEXT NOT NULL,total INTEGER NOT NULL,dismissed INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY(site,user_id,business_key,kind))""")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Takes the connection as a parameter so callers inside a transaction read the cutoff on that
     * same connection; the result of `moveToFirst` is ignored because `onCreate` seeds the row.
     */
    private fun opened(db: SQLiteDatabase): Long = db.rawQuery(
        "SELECT opened_ms FROM state WHERE id=1",
        null,
    ).use {
        it.moveToFirst()
        it.getLong(0)
    }

    /** Returns the current app-open cursor stored by [opened]. */
    fun openedAt(): Long = opened(readableDatabase)

    /**
     * Persists one event and publishes its group. The transaction is rolled back when publishing
     * reports failure.
     */
    fun accept(row: BusinessAlertRow, publish: (List<BusinessAlertGroup>) -> Boolean): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // When `afterOpen` rejects the boundary, nothing is written and true is returned, so
            // the caller treats the event as handled.
            if (!NotificationGrouping.afterOpen(row.boundaryAt, opened(db))) return true
            // The stored `kind` is the grouping category rather than the raw kind, so groups,
            // dismissals and kind-filtered pages all match on the category.
            val kind = NotificationGrouping.category(row.kind)
            val inserted = db.insertWithOnConflict("alerts", null, ContentValues().apply {
                put("site", row.site)
                put("user_id", row.user)
                put("event_id", row.id)
                put("business_key", row.businessKey)
                put("kind", kind)
                put("title", row.title)
                put("body", row.body)
                put("business_id", row.businessId)
                put("business_name", row.businessName)
                put("branch", row.branch)
                put("timezone", row.timezone)
                put("event_ms", row.eventAt)
                put("boundary_ms", row.boundaryAt)
                // Receipt time comes from the device clock and is later compared with the cutoff
                // in reads and in cleanup.
                put("received_ms", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_IGNORE)
            // With CONFLICT_IGNORE a duplicate event makes the insert return -1; returning here
            // leaves the group total unchanged, so each event counts once.
            if (inserted < 0) return true

            val old = arrayOf(row.site, row.user, row.businessKey, kind)
            // Update first and insert only when no row matched. Resetting `dismissed` makes a new
            // event bring a dismissed group back: total 3, dismissed 1 becomes total 4, dismissed
            // 0.
            val updated = db.compileStatement(
                "UPDATE groups SET total=total+1,dismissed=0 WHERE site=? AND user_id=? AND business_key=? AND kind=?",
            ).use { statement ->
                old.forEachIndexed { i, value -> statement.bindString(i + 1, value) }
                statement.executeUpdateDelete()
            }
            if (updated == 0) {
                db.execSQL(
                    "INSERT INTO groups(site,user_id,business_key,kind,total) VALUES(?,?,?,?,1)",
                    old,
                )
            }
            // A false result leaves the transaction unmarked, so the insert and the counter change
            // roll back and a retry of the same event is not treated as a duplicate.
            if (!publish(groups(db, row.site, row.user, row.businessKey))) return false
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /** Advances the open cursor, rebuilds group counts from newer rows, then prunes older rows. */
    fun opened(at: Long, render: (List<BusinessAlertGroup>) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Keeps the cutoff from moving backwards: with 150 stored, a call with `at` = 100
            // keeps 150.
            val cutoff = maxOf(at, opened(db))
            db.execSQL("UPDATE state SET opened_ms=? WHERE id=1", arrayOf(cutoff))
            // The counters are rebuilt from scratch, so every dismissed flag returns to its
            // default of 0 and totals count only rows whose receipt and boundary times are both
            // after the cutoff.
            db.execSQL("DELETE FROM groups")
            db.execSQL(
                """INSERT INTO groups(site,user_id,business_key,kind,total)
                SELECT site,user_id,business_key,kind,COUNT(*) FROM alerts WHERE received_ms>? AND boundary_ms>?
                GROUP BY site,user_id,business_key,kind""",
                arrayOf(cutoff, cutoff),
            )
            render(groups(db))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs after commit so the background deletion reads the cutoff just stored.
        cleanup()
    }

    /** Removes all groups and alerts of one site. */
    fun clearProfile(site: String, render: () -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Deletes by site alone, covering every user of that site; if `render` throws, both
            // deletes roll back.
            db.delete("groups", "site=?", arrayOf(site))
            db.delete("alerts", "site=?", arrayOf(site))
            render()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Dismisses the group only; its rows are kept. */
    fun dismiss(site: String, user: String, business: String, kind: String, render: (List<BusinessAlertGroup>) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A blank kind dismisses every kind for that site, user and business.
            val selection = "site=? AND user_id=? AND business_key=?" + if (kind.isBlank()) "" else " AND kind=?"
            val args = listOf(site, user, business) + if (kind.isBlank()) emptyList() else listOf(kind)
            db.update("groups", ContentValues().apply { put("dismissed", 1) }, selection, args.toTypedArray())
            render(groups(db, site, user, business))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun groups(
        db: SQLiteDatabase,
        site: String? = null,
        user: String? = null,
        business: String? = null,
    ): List<BusinessAlertGroup> {
        // With no site every undismissed group is returned; otherwise the scope is narrowed and a
        // null user or business becomes an empty string.
        val args = if (site == null) emptyArray<String>() else arrayOf(site, user.orEmpty(), business.orEmpty())
        val filter = if (site == null) "dismissed=0" else "site=? AND user_id=? AND business_key=? AND dismissed=0"
        val output = mutableListOf<BusinessAlertGroup>()
        db.query(
            "groups",
            arrayOf("site", "user_id", "business_key", "kind", "total"),
            filter,
            args,
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Each group's preview is its newest 6 visible rows, passing `Long.MAX_VALUE` as
                // `before` so there is no upper `_id` bound. A counter whose rows are all hidden
                // by the cutoff produces no entry, and the reported total comes from the counter,
                // not from the preview size.
                page(db, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), Long.MAX_VALUE, 6)
                    .takeIf { it.isNotEmpty() }
                    ?.let { output += BusinessAlertGroup(it.first(), cursor.getInt(4), it) }
            }
        }
        return output
    }

    /** Bounded newest-first page of rows. */
    fun page(
        site: String,
        user: String,
        business: String,
        kind: String,
        before: Long,
        limit: Int = 26,
    ): List<BusinessAlertRow> {
        // `before` is an exclusive `_id` bound, so passing the smallest `_id` of one page fetches
        // the next older page.
        val db = readableDatabase
        return page(db, site, user, business, kind, before, limit)
    }

    private fun page(
        db: SQLiteDatabase,
        site: String,
        user: String,
        business: String,
        kind: String,
        before: Long,
        limit: Int,
    ): List<BusinessAlertRow> {
        val cutoff = opened(db).toString()
        // Requires both timestamps to be strictly after the cutoff, the exact complement of the
        // cleanup delete condition.
        var selection = "site=? AND user_id=? AND business_key=? AND _id<? AND boundary_ms>? AND received_ms>?"
        val args = mutableListOf<String>(site, user, business, before.toString(), cutoff, cutoff)
        if (kind.isNotBlank()) {
            selection += " AND kind=?"
            args += kind
        }
        return db.query(
            "alerts",
            null,
            selection,
            args.toTypedArray(),
            null,
            null,
            "_id DESC",
            limit.coerceIn(1, 100).toString(),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.row()) }
        }
    }

    /**
     * Columns are looked up by name; the `kind` read back is the stored category, and the last
     * positional argument is the database `_id`.
     */
    private fun Cursor.row() = BusinessAlertRow(
        site = string("site"),
        user = string("user_id"),
        id = long("event_id"),
        title = string("title"),
        body = string("body"),
        kind = string("kind"),
        businessId = string("business_id"),
        businessName = string("business_name"),
        branch = string("branch"),
        eventAt = long("event_ms"),
        boundaryAt = long("boundary_ms"),
        timezone = string("timezone"),
        long("_id"),
    )

    /**
     * `getColumnIndexOrThrow` throws if the query result lacks the named column.
     */
    private fun Cursor.string(name: String) =
        getString(getColumnIndexOrThrow(name))

    private fun Cursor.long(name: String) =
        getLong(getColumnIndexOrThrow(name))

    /** Deletes rows at or before the open cursor in batches on a background thread. */
    private fun cleanup() {
        // A call that arrives while a job is running is skipped until the flag is cleared.
        if (!cleaning.compareAndSet(false, true)) return
        cleaner.execute {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                val db = writableDatabase
                while (true) {
                    // The cutoff is re-read for each batch, so a cutoff raised mid-run is applied.
                    // Deleting 2,500 stale rows takes batches of 1000, 1000, 500 and then 0, which
                    // stops the loop.
                    val deleted = db.cleanup(opened(db))
                    // Yields between batches so other threads get a chance at the writer lock.
                    Thread.yield()
                    if (deleted <= 0) break
                }
            } finally {
                // Cleared in `finally` so a failed run does not block later cleanups.
                cleaning.set(false)
            }
        }
    }

    private fun SQLiteDatabase.cleanup(cutoff: Long) =
        compileStatement("DELETE FROM alerts WHERE _id IN (SELECT _id FROM alerts WHERE received_ms<=? OR boundary_ms<=? LIMIT 1000)")
            .use {
                it.bindLong(1, cutoff)
                it.bindLong(2, cutoff)
                it.executeUpdateDelete()
            }

    companion object {
        /**
         * Double-checked locking on a volatile field creates a single instance, built from the
         * application context.
         */
        @Volatile
        private var instance: BusinessAlertStore? = null
        fun get(context: Context) =
            instance ?: synchronized(this) {
                instance ?: BusinessAlertStore(context.applicationContext).also { instance = it }
            }
    }
}
