/*
 * Handles a broadcast naming a site, user, business and alert kind and dismisses those alerts.
 * Broadcasts whose site extra matches no AppSite name are dropped at once. Otherwise
 * BusinessAlertStore dismisses on a background thread and hands the resulting rows to
 * AppNotifications.renderScope under a site|user|business key.
 */
package lk.posex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BusinessAlertDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val site = AppSite.entries.find { it.name == intent.getStringExtra("site") } ?: return
        val user = intent.getStringExtra("user").orEmpty()
        val business = intent.getStringExtra("business").orEmpty()
        val kind = intent.getStringExtra("kind").orEmpty()
        // goAsync keeps the broadcast pending after onReceive returns, and the finally block
        // releases it even if dismiss or rendering throws.
        val pending = goAsync()
        worker.execute {
            try {
                val scope = listOf(site.name, user, business).joinToString("|")
                BusinessAlertStore.get(context).dismiss(site.name, user, business, kind) { rows ->
                    AppNotifications.renderScope(context, scope, rows, false)
                }
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * One thread is shared by every receiver instance, so dismissals run one at a time in arrival
     * order.
     */
    companion object { private val worker: ExecutorService = Executors.newSingleThreadExecutor() }
}
