/*
 * Manages one site's business-alert subscription on the device, storing its state in preferences
 * scoped to that site. enable registers with the server and saves the credential, user, cursor,
 * device and business, then makes sure a periodic job is scheduled. poll fetches inbox alerts
 * after the stored cursor and posts them as notifications, while receivePush posts a single pushed
 * alert. registerPush reports the push token, and a confirmed registration stretches the periodic
 * job from 15 to 60 minutes. All instances share one lock, a generation counter and a recent-id
 * set, so a disable that lands during a network call causes the late result to be dropped.
 */
package lk.posex.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.getcapacitor.JSObject
import java.io.IOException
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Preferences, job ids and the job service class all depend on site, so instances for different
 * sites keep separate state. Instances for the same site read and write the same preferences.
 */
class BusinessAlerts(
    private val context: Context,
    private val site: AppSite = AppSite.DESKTOP_TEST
) {
    /**
     * DESKTOP_TEST keeps the unsuffixed preferences name; every other site appends its
     * storageSuffix.
     */
    private val prefs = context.getSharedPreferences(
        if (site == AppSite.DESKTOP_TEST) "business-alerts" else "business-alerts-${site.storageSuffix}",
        Context.MODE_PRIVATE
    )
    private val scheduler = context.getSystemService(JobScheduler::class.java)
    /**
     * The periodic job uses 3821 + ordinal and the catch-up job uses 3921 + ordinal. For example,
     * ordinal 2 gives 3823 and 3923.
     */
    private val jobId = 3821 + site.ordinal
    private val jobService = when (site) {
        AppSite.DESKTOP_TEST -> AlertSyncJob::class.java
        AppSite.WEBSITE_TEST -> WebsiteTestAlertSyncJob::class.java
        AppSite.WEBSITE_APP -> WebsiteAppAlertSyncJob::class.java
    }
    /**
     * These getters re-read preferences on every access, so they reflect the latest commit. An
     * empty string means the value is unset.
     */
    private val credential: String
        get() = prefs.getString("credential", "").orEmpty()
    private val userId
        get() = prefs.getString("user", "").orEmpty()
    private val deviceId
        get() = prefs.getString("device_id", "").orEmpty()
    private val businessId
        get() = prefs.getString("business_id", "").orEmpty()

    /**
     * Renewal is due when no server clock offset has been stored yet, or when 24 hours have passed
     * since enable last wrote "renewed". Because disable clears both keys, this is true after a
     * disable.
     */
    fun needsRenewal() = !prefs.contains("server_offset_ms") ||
        System.currentTimeMillis() - prefs.getLong("renewed", 0L) >= TimeUnit.DAYS.toMillis(1)

    /**
     * A blank incoming id never counts as a change.
     */
    fun businessChanged(businessId: String) = businessId.isNotBlank() &&
        this.businessId != businessId

    private val enabled
        get() = credential.isNotEmpty()

    /**
     * Reports enabled only when alert notifications are allowed, the stored user matches the
     * caller and a credential exists.
     */
    fun status(userId: String): JSObject {
        AppNotifications.createChannels(context)
        val allowed = AppNotifications.allowed(context, AppNotifications.ALERTS)
        return JSObject()
            .put("enabled", allowed && this.userId == userId && enabled)
            .put("allowed", allowed)
            .put("immediatePush", prefs.getBoolean("push_registered", false))
    }

    /**
     * If a different user is stored, that account's subscription and notifications are wiped
     * before status is reported.
     */
    fun statusFor(userId: String): JSObject {
        synchronized(lock) {
            if (this.userId.isNotEmpty() && this.userId != userId) disable()
            return status(userId)
        }
    }

    fun enable(jwt: String, userId: String, deviceId: String, renew: Boolean = false,
               businessId: String = "") {
        // Snapshot taken before the request so a disable() during it is detected.
        val generation = synchronized(lock) { Companion.generation }
        val received = System.currentTimeMillis()
        // This blocking request runs outside the lock. The later checks decide whether its result
        // may still be saved.
        val registration = Api.alerts(site, jwt).request("/api/v1/notifications/android-inbox/enable",
            "POST", JSONObject().put("site", site.name).apply {
                businessId.toLongOrNull()?.let { put("business_id", it) }
            })
        val credential = registration.getString("token")
        if (registration.getString("user_id") != userId) {
            throw IllegalStateException("The signed-in account changed.")
        }
        synchronized(lock) {
            val sameUser = this.userId == userId
            // optString returns the text "null" for a JSON null, and that is stored as an empty
            // business id.
            val nextBusinessId = registration.optString("business_id")
                .takeUnless { it == "null" } ?: ""
            val sameBusiness = this.businessId == nextBusinessId
            // A changed generation means disable ran during the request. A renewal for a different
            // user is also refused, rather than replacing that user's data.
            if (Companion.generation != generation || (renew && !sameUser)) {
                throw IllegalStateException("The signed-in account changed.")
            }
            // The local cursor survives only for the same user and business with an existing
            // credential. Otherwise the server's cursor is used, so the new subscription starts
            // where the server says.
            val cursor = if (sameUser && sameBusiness && this.credential.isNotEmpty()) {
                prefs.getLong("cursor", 0L)
            } else registration.getLong("cursor")
            // A new user wipes every stored key, including the push token. A new business clears
            // only the shown notifications.
            if (!sameUser) {
                clearDisplayed()
                prefs.edit().clear().commit()
            } else if (!sameBusiness) clearDisplayed()
            val saved = prefs.edit()
                .putString("credential", credential)
                .putString("user", userId)
                .putLong("cursor", cursor)
                .putString("device_id", deviceId.ifEmpty { if (sameUser) this.deviceId else "" })
                .putString("business_id", nextBusinessId)
                .putLong("renewed", System.currentTimeMillis())
            // Moving to another business forces the push token to be registered again.
            if (!sameBusiness) saved.putBoolean("push_registered", false).putLong("push_checked", 0L)
            // commit writes synchronously, so the reads that follow see the new values; a failed
            // write throws.
            check(saved.commit()) { "Check failed." }
            rememberServerTime(registration, received)
            // A job is scheduled only when none is pending. If scheduling fails, disable rolls
            // everything back before the error is thrown.
            if (scheduler.getPendingJob(jobId) == null && !schedulePeriodic()) {
                disable(); throw IllegalStateException("Android could not schedule business alerts.")
            }
        }
        preparePush()
    }

    private fun schedulePeriodic(): Boolean {
        // Polling every 15 minutes covers the case without push. Once push is confirmed, an hourly
        // job is enough.
        val intervalMinutes = if (prefs.getBoolean("push_registered", false)) 60L else 15L
        val pending = scheduler.getPendingJob(jobId)
        // An existing job with the same interval is kept. After push registers, a pending 900000
        // ms job does not equal 3600000 ms, so it is replaced.
        if (pending?.intervalMillis == TimeUnit.MINUTES.toMillis(intervalMinutes)) return true
        return scheduler.schedule(JobInfo.Builder(jobId,
            ComponentName(context, jobService))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
            .setPeriodic(TimeUnit.MINUTES.toMillis(intervalMinutes))
            .build()) == JobScheduler.RESULT_SUCCESS
    }

    fun preparePush() {
        if (enabled) BusinessPushBridge.prepare(context, site)
    }

    /**
     * A new token resets push_registered, which drops the job back to 15 minutes. A catch-up run
     * is queued whether or not the token changed.
     */
    fun pushTokenChanged(token: String) {
        synchronized(lock) {
            if (!enabled || token.isBlank()) return
            if (prefs.getString("push_token", "") != token) {
                prefs.edit().putString("push_token", token)
                    .putBoolean("push_registered", false).commit()
                schedulePeriodic()
            }
            scheduleCatchUp()
        }
    }

    fun scheduleCatchUp() {
        if (!enabled) return
        // This is a one-shot job that runs after at least one second, with exponential backoff
        // starting at 15 minutes. Scheduling with the same id replaces any pending catch-up.
        scheduler.schedule(JobInfo.Builder(3921 + site.ordinal,
            ComponentName(context, jobService))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(1000L)
            .setBackoffCriteria(TimeUnit.MINUTES.toMillis(15), JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build())
    }

    @Throws(IOException::class, URISyntaxException::class, ApiException::class, JSONException::class)
    fun registerPush() {
        // Inputs are snapshotted under the lock so the network call can run without it. Because
        // synchronized is inline, return exits registerPush.
        val pending = synchronized(lock) {
            val token = if (!enabled) return
                else prefs.getString("push_token", "").orEmpty()
            if (token.isEmpty() || deviceId.isEmpty()) return
            // The server is asked again only if push is unregistered or was last confirmed more
            // than a day ago.
            if (prefs.getBoolean("push_registered", false) &&
                System.currentTimeMillis() - prefs.getLong("push_checked", 0L) <
                TimeUnit.DAYS.toMillis(1)) return
            Triple(credential, token, deviceId)
        }
        val received = System.currentTimeMillis()
        val registration = try {
            Api.alerts(site, pending.first).request(
                "/api/v1/notifications/android-inbox/push", "POST",
                JSONObject().put("token", pending.second).put("device_id", pending.third)
                    .put("site", site.name))
        } catch (error: ApiException) {
            // 404 and 503 mark push as unavailable, which falls back to 15-minute polling; other
            // errors propagate.
            if (error.statusCode !in listOf(404, 503)) throw error
            synchronized(lock) {
                // If the credential changed during the request, the result belongs to an older
                // subscription and is ignored.
                if (credential == pending.first) {
                    prefs.edit().putBoolean("push_registered", false).commit()
                    schedulePeriodic()
                }
            }
            return
        }
        synchronized(lock) {
            // The success is dropped if a disable, re-enable or token change happened while the
            // request was in flight.
            if (credential != pending.first ||
                prefs.getString("push_token", "") != pending.second
            ) return
            prefs.edit()
                .putBoolean("push_registered", true)
                .putLong("push_checked", System.currentTimeMillis())
                .commit()
            rememberServerTime(registration, received)
            schedulePeriodic()
        }
    }

    private fun rememberServerTime(registration: JSONObject, sentAt: Long) {
        val serverTime = registration.optLong("server_time_ms", 0L)
        // The offset is server time minus the midpoint of the request. For example, sent at 1000,
        // now 1200 and server 5100 give 5100 - 1100 = 4000. Without server_time_ms, the previous
        // offset, or 0, is kept.
        val offset = if (serverTime > 0) {
            serverTime - (sentAt + System.currentTimeMillis()) / 2
        } else prefs.getLong("server_offset_ms", 0L)
        prefs.edit().putLong("server_offset_ms", offset).apply()
    }

    private fun row(id: Long, title: String, body: String, data: JSONObject): BusinessAlertRow {
        // The timestamp prefers created_at_ms, then transport_sent_at_ms, then 0. boundaryAt
        // subtracts the offset to move it onto the device clock.
        val sentAt = data.optLong(
            "created_at_ms",
            data.optLong("transport_sent_at_ms", 0L),
        )
        // Turns JSON null, returned as the text "null", into an empty string.
        fun field(name: String) = data.optString(name).takeUnless { it == "null" } ?: ""
        return BusinessAlertRow(
            site = site.name,
            user = userId,
            id = id,
            title = title,
            body = body,
            kind = field("notification_type"),
            businessId = field("business_id"),
            businessName = field("business_name"),
            branch = field("branch_name"),
            eventAt = sentAt,
            boundaryAt = sentAt - prefs.getLong("server_offset_ms", 0L),
            timezone = field("business_timezone").ifBlank { "Asia/Colombo" },
        )
    }

    /**
     * The token and credential are read before clear() so the server can still be told. The
     * generation bump invalidates any enable that is in flight. The server call runs while holding
     * the lock, and runCatching ignores any failure.
     */
    fun disable() {
        synchronized(lock) {
            val token = prefs.getString("push_token", "").orEmpty()
            val credential = credential
            generation += 1
            prefs.edit().clear().commit()
            scheduler.cancel(jobId)
            scheduler.cancel(3921 + site.ordinal)
            clearDisplayed()
            if (token.isNotEmpty() && credential.isNotEmpty()) runCatching {
                Api.alerts(site, credential).request(
                    "/api/v1/notifications/android-inbox/push/disable", "POST",
                    JSONObject().put("token", token).put("site", site.name))
            }
        }
    }

    /**
     * recentIds is shared by every instance, and it is emptied after the notifications it lists
     * are cleared.
     */
    fun clearDisplayed() = synchronized(lock) {
        AppNotifications.clearAlerts(context, site, recentIds)
        recentIds.clear()
    }

    /**
     * Updates the device id only for the stored user, and only for a non-empty value that differs.
     */
    fun rememberDevice(userId: String, deviceId: String) {
        synchronized(lock) {
            if (deviceId.isNotEmpty() && this.userId == userId &&
                this.deviceId != deviceId) {
                prefs.edit().putString("device_id", deviceId).apply()
            }
        }
    }

    /**
     * Returns how many notifications were posted. A non-forced call is skipped when push is
     * registered and the last poll was under five minutes ago.
     */
    fun poll(force: Boolean = true): Int {
        val credential = credential
        if (credential.isEmpty() ||
            !AppNotifications.allowed(context, AppNotifications.ALERTS)) return 0
        if (!force && prefs.getBoolean("push_registered", false) &&
            System.currentTimeMillis() - prefs.getLong("last_poll", 0L) <
            TimeUnit.MINUTES.toMillis(5)) return 0
        val cursor = prefs.getLong("cursor", 0L)
        // The store's openedAt is shifted onto the server clock by adding the offset, and clamped
        // to at least 0.
        val sessionStartedAt = (
            BusinessAlertStore.get(context).openedAt() +
                prefs.getLong("server_offset_ms", 0L)
            ).coerceAtLeast(0L)
        val alerts = try {
            Api.alerts(site, credential)
                .request(
                    "/api/v1/notifications/android-inbox?after=$cursor" +
                        "&since_ms=$sessionStartedAt"
                )
                .getJSONArray("alerts")
        } catch (error: ApiException) {
            // Auth failures disable the subscription only if it still uses the credential this
            // request sent.
            if (error.statusCode in listOf(401, 403)) {
                synchronized(lock) { if (this.credential == credential) disable() }
            }
            throw error
        }
        return synchronized(lock) {
            // If the credential changed or another poll already advanced the cursor, the batch is
            // dropped so nothing is shown twice.
            if (this.credential != credential || prefs.getLong("cursor", 0L) != cursor) {
                return 0
            }
            val accountDeviceId = deviceId
            var nextCursor = cursor
            var shown = 0
            for (index in 0 until alerts.length()) {
                val item = alerts.getJSONObject(index)
                val id = item.getLong("id")
                val queueId = item.optLong("queue_id", 0L)
                // Alerts that came from this device are not shown, but the cursor still moves past
                // them.
                if (isOwnBusinessAlert(accountDeviceId, item.optString("origin_device_id"))) {
                    nextCursor = id
                    continue
                }
                val message = row(
                    if (queueId > 0) queueId else -id,
                    item.optString("title", "PosEx"),
                    item.optString("body"),
                    item,
                )
                // When a post fails the loop stops and the cursor stays at the last shown alert,
                // so the rest are fetched again on the next poll.
                if (!AppNotifications.alert(context, site, message)) break
                nextCursor = id
                shown += 1
                recentIds += message.id
            }
            // The set keeps insertion order, so dropping first() removes the oldest ids until at
            // most 60 remain.
            while (recentIds.size > 60) recentIds.remove(recentIds.first())
            if (nextCursor != cursor) prefs.edit().putLong("cursor", nextCursor).commit()
            prefs.edit().putLong("last_poll", System.currentTimeMillis()).apply()
            shown
        }
    }

    fun receivePush(data: Map<String, String>) {
        synchronized(lock) {
            if (credential.isEmpty()) return
            // A push without a numeric queue_id is ignored. The queue id becomes the notification
            // id, matching what poll uses when queue_id is present.
            val id = data["queue_id"]?.toLongOrNull() ?: return
            if (!AlertDeliveryPolicy.accepts(
                    userId,
                    data["user_id"].orEmpty(),
                    data["site"].orEmpty(),
                    id,
                    deviceId,
                    data["origin_device_id"].orEmpty(),
                    site.name,
                )
            ) return
            val pushBusinessId = data["business_id"]
            // The business filter applies only when both the stored id and the pushed id are set.
            if (businessId.isNotEmpty() && !pushBusinessId.isNullOrBlank() &&
                pushBusinessId != businessId
            ) return
            AppNotifications.createChannels(context)
            val message = row(
                id,
                data["title"] ?: "PosEx",
                data["body"] ?: "",
                JSONObject(data),
            )
            // Only posted ids are remembered, so clearDisplayed can clear them later.
            if (AppNotifications.alert(context, site, message)) {
                recentIds += id
                while (recentIds.size > 60) recentIds.remove(recentIds.first())
            }
        }
    }

    /**
     * This state is shared across all instances and sites: lock serializes them, and generation
     * counts disables.
     */
    companion object {
        private val lock = Any()
        private val recentIds = linkedSetOf<Long>()
        private var generation = 0L
    }
}

/**
 * An empty device id never matches, so an alert counts as this device's own only when the device
 * id is known.
 */
internal fun isOwnBusinessAlert(
    deviceId: String,
    originDeviceId: String
) = deviceId.isNotEmpty() && deviceId == originDeviceId
