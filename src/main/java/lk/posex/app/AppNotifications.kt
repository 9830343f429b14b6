/*
 * Posts and clears the app's notifications on two channels, one for finished downloads and one for
 * business alerts. Alerts pass through BusinessAlertStore, whose callbacks hand back groups that
 * renderScope turns into notifications for one scope: it cancels stale ones, posts one per group,
 * and adds a summary when there is more than one group. Every post goes through post with id 0, so
 * the tag alone identifies a notification and reposting a tag replaces it. download and alert
 * recreate the channels and check allowed before doing anything else.
 */
package lk.posex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat

object AppNotifications {
    const val DOWNLOADS = "posex_downloads"
    const val ALERTS = "posex_business_alerts"
    const val OPEN_BUSINESS_ALERTS = "lk.posex.app.OPEN_BUSINESS_ALERTS"
    private const val ALERT_GROUP = "posex_business_alert_group"
    private const val ALERT_SUMMARY = "business-alert-summary"
    private const val GROUPED_TAG = "business-alert-v2:"
    private const val ALERT_TAG_PREFIX = "alert:"
    /**
     * Filled by appIcon on first use and then reused for the life of the process.
     */
    private var cachedAppIcon: Bitmap? = null

    /**
     * The object lock stops two threads that call this at the same time from both decoding the
     * drawable.
     */
    @Synchronized
    fun appIcon(context: Context): Bitmap = cachedAppIcon ?: BitmapFactory.decodeResource(
        context.resources, R.drawable.posex_original_icon,
    ).also { cachedAppIcon = it }

    /**
     * Creating a channel whose id already exists keeps the user's own settings for it, so this
     * runs again before each download or alert post.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        NotificationChannel(DOWNLOADS, "Downloads", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Saved bills, PDFs and other downloads"
            manager.createNotificationChannel(this)
        }
        NotificationChannel(ALERTS, "Business alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Sale, refund and other alerts from PosEx"
            manager.createNotificationChannel(this)
        }
    }

    /**
     * A channel that was never created gives null importance, which is not IMPORTANCE_NONE, so it
     * counts as allowed; only the API 33+ permission, the app-wide switch and a channel set to
     * none block posting.
     */
    fun allowed(context: Context, channel: String): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!manager.areNotificationsEnabled()) return false
        return manager.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Common look for alert notifications; renderScope always passes false for the large icon.
     */
    private fun builder(
        context: Context,
        channel: String,
        largeIcon: Boolean,
    ): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_posex_notification)
        if (largeIcon) builder.setLargeIcon(appIcon(context))
        return builder
            .setColor(context.getColor(R.color.accent))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
    }

    /**
     * Returns false when notifications are blocked or notify throws. Because the tag is the URI
     * string, saving to the same URI again replaces the earlier notification.
     */
    fun download(
        context: Context, uri: Uri, name: String, mime: String,
    ): Boolean {
        createChannels(context)
        if (!allowed(context, DOWNLOADS)) return false
        val open = Intent(context, OpenDownloadActivity::class.java)
            .setDataAndType(uri, mime)
        // Request code 0 is shared, but PendingIntent matching compares data and type, so each URI
        // gets its own intent; the same URI reuses and updates it.
        val pending = PendingIntent.getActivity(
            context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, DOWNLOADS)
            .setSmallIcon(R.drawable.ic_posex_notification)
            .setLargeIcon(appIcon(context))
            .setContentTitle("Download complete")
            .setContentText(name)
            .setStyle(NotificationCompat.BigTextStyle().bigText(name))
            .setContentIntent(pending)
            .addAction(0, "Open file", pending)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setColor(context.getColor(R.color.accent))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        return post(context, uri.toString(), notification)
    }

    /**
     * The intents differ only in their extra, so the site's ordinal as request code keeps one
     * PendingIntent per site; with a shared code, FLAG_UPDATE_CURRENT would overwrite alert_site
     * for every site.
     */
    private fun openAlerts(context: Context, site: AppSite): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(OPEN_BUSINESS_ALERTS)
            .putExtra("alert_site", site.name)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context, site.ordinal, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun details(
        context: Context,
        row: BusinessAlertRow,
        kind: String,
    ): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, BusinessAlertHistoryActivity::class.java)
            .setData(
                Uri.Builder()
                    .scheme("posex")
                    .authority("alert-details")
                    .appendPath(row.scope)
                    .appendPath(kind)
                    .build(),
            )
            .putExtra("site", row.site)
            .putExtra("user", row.user)
            .putExtra("business", row.businessKey)
            .putExtra("kind", kind),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Used as the delete intent, so the receiver gets this broadcast when the user swipes the
     * notification away; the URI keeps pairs apart in the same way as details.
     */
    private fun dismiss(
        context: Context,
        row: BusinessAlertRow,
        kind: String,
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, BusinessAlertDismissReceiver::class.java)
            .setData(
                Uri.Builder()
                    .scheme("posex")
                    .authority("alert-dismiss")
                    .appendPath(row.scope)
                    .appendPath(kind)
                    .build(),
            )
            .putExtra("site", row.site)
            .putExtra("user", row.user)
            .putExtra("business", row.businessKey)
            .putExtra("kind", kind),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * check throws IllegalStateException when the row belongs to another site. The result of the
     * store's accept is returned as it is, and renderScope runs inside it with sound on.
     */
    fun alert(
        context: Context, site: AppSite, alert: BusinessAlertRow,
    ): Boolean {
        createChannels(context)
        if (!allowed(context, ALERTS)) return false
        check(site.name == alert.site)
        return BusinessAlertStore.get(context).accept(alert) {
            renderScope(context, alert.scope, it, audible = true)
        }
    }

    /**
     * Returns true when there is nothing to show, and false when alerts are blocked or any single
     * post fails.
     */
    internal fun renderScope(
        context: Context,
        scope: String,
        groups: List<BusinessAlertGroup>,
        audible: Boolean,
    ): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only tags under this scope's prefix are looked at, so other scopes stay as they are. For
        // scope a with group keys a|sales and a|exp, active holds both of their tags plus
        // a|summary, and an old a|refund notification is cancelled.
        val prefix = "$GROUPED_TAG$scope|"
        val active = groups.map { "$GROUPED_TAG${it.key}" }.toMutableSet()
        // The summary tag stays active only while there are several groups, so going from two
        // groups to one removes the summary.
        if (groups.size > 1) active += "${prefix}summary"
        // Drop notifications of this scope whose group is no longer present.
        manager.activeNotifications
            .filter { it.tag?.startsWith(prefix) == true && it.tag !in active }
            .forEach { manager.cancel(it.tag, it.id) }
        // Cancelling happens before this check, so an empty list still clears the scope when
        // posting is blocked.
        if (groups.isEmpty()) return true
        if (!allowed(context, ALERTS)) return false
        var posted = true
        groups.forEach { group ->
            val latest = group.latest
            // first throws NoSuchElementException if the row's site matches no AppSite entry.
            val site = AppSite.entries.first { it.name == latest.site }
            val style = NotificationCompat.InboxStyle()
                .setBigContentTitle("${group.label} · ${latest.businessLabel}")
                .setSummaryText("${group.count} received")
            group.rows.forEach { style.addLine(it.line) }
            val notification = builder(context, ALERTS, false)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setContentTitle("${group.label} · ${latest.businessLabel}")
                .setContentText("${group.count} received · ${latest.detail}")
                .setSubText(NotificationGrouping.siteLabel(latest.site))
                .setStyle(style)
                .setNumber(group.count)
                .setWhen(latest.eventAt)
                .setShowWhen(true)
                .setContentIntent(openAlerts(context, site))
                .setDeleteIntent(dismiss(context, latest, NotificationGrouping.category(latest.kind)))
                .addAction(
                    0,
                    "View all (${group.count})",
                    details(context, latest, NotificationGrouping.category(latest.kind)),
                )
                .setGroup(if (groups.size > 1) scope else null)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setOnlyAlertOnce(!audible)
                .setSilent(!audible || groups.size > 1)
                .addExtras(Bundle().apply { putString("posex_site", latest.site) })
                .build()
            // post is written first so that it still runs for every group after an earlier
            // failure; with the operands swapped, && would skip it.
            posted = post(context, "$GROUPED_TAG${group.key}", notification) && posted
        }
        if (groups.size > 1) {
            // The group with the highest localId supplies the title, site and intents for the
            // summary.
            val latest = groups.maxBy { it.latest.localId }.latest
            val site = AppSite.entries.first { it.name == latest.site }
            val total = groups.sumOf { it.count }
            val style = NotificationCompat.InboxStyle()
                .setBigContentTitle(latest.businessLabel)
            // Sales first, then expenses, then the rest by label.
            groups.sortedBy {
                // Sort keys 0 and 1 put Sales and Expenses ahead of letter labels, so Refunds,
                // Sales, Alerts, Expenses becomes Sales, Expenses, Alerts, Refunds. Only six lines
                // are shown, but total still counts every group.
                when (it.label) {
                    "Sales" -> "0"
                    "Expenses" -> "1"
                    else -> it.label
                }
            }.take(6).forEach { style.addLine("${it.label} (${it.count})") }
            val notification = builder(context, ALERTS, false)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setContentTitle(latest.businessLabel)
                .setSubText(NotificationGrouping.siteLabel(latest.site))
                .setContentText("$total received · ${groups.size} groups")
                .setStyle(style)
                .setNumber(total)
                .setContentIntent(openAlerts(context, site))
                .setDeleteIntent(dismiss(context, latest, ""))
                .addAction(0, "View all ($total)", details(context, latest, ""))
                .setGroup(scope)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setOnlyAlertOnce(!audible)
                .setSilent(!audible)
                .addExtras(Bundle().apply { putString("posex_site", latest.site) })
                .build()
            // A failed summary post makes the whole result false, while the group notifications
            // posted above stay in place.
            posted = post(context, "${prefix}summary", notification) && posted
        }
        return posted
    }

    /**
     * The store's opened callback receives the groups. Every notification on the alerts channel is
     * cancelled first, then each scope is rebuilt without sound, so opening the app leaves a
     * fresh, quiet set.
     */
    fun appOpened(context: Context) {
        val now = System.currentTimeMillis()
        BusinessAlertStore.get(context).opened(now) { groups ->
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.activeNotifications
                .filter { it.notification.channelId == ALERTS }
                .forEach { manager.cancel(it.tag, it.id) }
            // Groups are sorted by the scope of their latest row, so each renderScope call sees
            // only its own scope.
            groups.groupBy { it.latest.scope }.forEach { (scope, rows) ->
                renderScope(context, scope, rows, audible = false)
            }
        }
    }

    fun clearAlerts(
        context: Context,
        site: AppSite,
        recentlyPosted: Set<Long>,
    ) {
        // Cancels by site three ways: any notification whose posex_site extra or group matches,
        // the alert:-prefixed tags for the ids in recentlyPosted, and the summary tag.
        // DESKTOP_TEST uses the names without a storageSuffix.
        BusinessAlertStore.get(context).clearProfile(site.name) {
            val manager = context.getSystemService(NotificationManager::class.java)
            val group = when (site) {
                AppSite.DESKTOP_TEST -> ALERT_GROUP
                else -> "${ALERT_GROUP}:${site.storageSuffix}"
            }
            manager.activeNotifications
                .filter {
                    it.notification.extras.getString("posex_site") == site.name ||
                        it.notification.group == group
                }
                .forEach { manager.cancel(it.tag, it.id) }
            val tagPrefix = when (site) {
                AppSite.DESKTOP_TEST -> ALERT_TAG_PREFIX
                else -> "$ALERT_TAG_PREFIX${site.storageSuffix}:"
            }
            // Each of these tags is cancelled with id 0, the same id post uses.
            recentlyPosted.forEach { manager.cancel("$tagPrefix$it", 0) }
            val summary = when (site) {
                AppSite.DESKTOP_TEST -> ALERT_SUMMARY
                else -> "$ALERT_SUMMARY:${site.storageSuffix}"
            }
            manager.cancel(summary, 0)
        }
    }

    /**
     * Any exception thrown by notify, such as a SecurityException, turns into false instead of
     * reaching the caller.
     */
    private fun post(context: Context, tag: String, notification: Notification): Boolean {
        return runCatching {
            context.getSystemService(NotificationManager::class.java)
                .notify(tag, 0, notification)
        }.isSuccess
    }

}
