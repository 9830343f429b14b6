/*
 * Shows paged alert history for the site, user, business and kind in the launching intent. Each
 * render reads one page from BusinessAlertStore on a background thread. It then builds a fresh
 * AppSettingsLayout on the UI thread and replaces the whole content view. The boundaries stack
 * holds the value passed to store.page for each page: Older pushes and Newer pops.
 */
package lk.posex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors

class BusinessAlertHistoryActivity : AppCompatActivity() {
    private val worker = Executors.newSingleThreadExecutor()
    // Page boundaries; the last entry is the page being shown.
    private val boundaries = mutableListOf(Long.MAX_VALUE)
    // Bumped on every render so results of older loads are dropped.
    private var generation = 0

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * The new intent may name a different scope, so paging restarts at the first page.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); boundaries.clear(); boundaries.add(Long.MAX_VALUE); render() }

    private fun render() {
        // A missing or unknown site closes the screen instead of rendering.
        val site = AppSite.entries.find { it.name == intent.getStringExtra("site") } ?: return finish()
        val user = intent.getStringExtra("user").orEmpty()
        val business = intent.getStringExtra("business").orEmpty()
        val kind = intent.getStringExtra("kind").orEmpty()
        // The callback compares this captured value with generation, so a load superseded by a
        // newer render or by onDestroy draws nothing.
        val mine = ++generation
        val boundary = boundaries.last()
        worker.execute {
            val store = BusinessAlertStore.get(this)
            // Read before the page so the UI thread can check whether the store's opening time
            // moved during the load.
            val visit = store.openedAt()
            val rows = store.page(site.name, user, business, kind, boundary)
            runOnUiThread {
                if (isFinishing || isDestroyed || generation != mine) return@runOnUiThread
                // If it moved, the loaded page is discarded, paging restarts from Long.MAX_VALUE
                // and render runs again under a new generation.
                if (store.openedAt() != visit) { boundaries.clear(); boundaries.add(Long.MAX_VALUE); render(); return@runOnUiThread }
                val screen = AppSettingsLayout(this)
                screen.title(if (kind.isBlank()) "Notifications" else NotificationGrouping.label(kind)) { finish() }
                val first = rows.firstOrNull()
                val card = screen.card(first?.businessLabel ?: "Business alerts")
                screen.text(card, NotificationGrouping.siteLabel(site.name), muted = true)
                if (rows.isEmpty()) screen.text(card, "No notifications since the latest app opening.")
                // Only 25 rows are drawn; a 26th row, when returned, just signals that an older
                // page exists.
                rows.take(25).forEach { row ->
                    val time = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT).withZone(runCatching { ZoneId.of(row.timezone) }.getOrDefault(ZoneId.of("UTC"))).format(Instant.ofEpochMilli(row.eventAt))
                    screen.text(card, "${NotificationGrouping.label(row.kind)} · $time", muted = true)
                    screen.text(card, row.title, bold = true)
                    if (row.branch.isNotBlank()) screen.text(card, row.branch, muted = true)
                    if (row.body.isNotBlank()) screen.text(card, row.body)
                    card.addView(View(this).apply { setBackgroundColor(getColor(R.color.border)) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(1)).apply { topMargin = dp(8); bottomMargin = dp(8) })
                }
                screen.text(screen.content, "Page ${boundaries.size}", muted = true)
                if (boundaries.size > 1) screen.button(screen.content, "Newer notifications") { boundaries.removeAt(boundaries.lastIndex); render() }
                // Example: with 26 rows on page 1, the localId of the 25th drawn row (index 24) is
                // pushed, boundaries grows to size 2, and the next render shows Page 2.
                if (rows.size > 25) screen.button(screen.content, "Older notifications") { boundaries.add(rows[24].localId); render() }
                setContentView(screen.root)
            }
        }
    }

    /**
     * Bumping generation makes any pending UI callback return early; shutdownNow stops queued
     * loads.
     */
    override fun onDestroy() { generation++; worker.shutdownNow(); super.onDestroy() }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
