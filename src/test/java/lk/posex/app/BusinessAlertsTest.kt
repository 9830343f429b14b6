/*
 * Checks business alerts from the push side. Enabling asks the distributor, by a
 * permission-guarded broadcast, to register; the distributor then hands back a token and messages
 * through ContentResolver.call on the app's provider authorities. A sync job pulls alerts queued
 * on the test backend. An alert shows only when both user id and site match. Alerts are grouped
 * into one notification that counts every alert, can be paged through in a history screen, and is
 * cleared by dismissing or by opening the app. Each test starts with a fresh backend user,
 * permitted notifications, and alerts enabled for DESKTOP_TEST.
 */
package lk.posex.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BusinessAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()
    /**
     * The nanoTime suffix gives each test its own backend user, so alerts from one test do not
     * match another test's user.
     */
    private val user = backend.createUser("owner-${System.nanoTime()}", "pw")
    private val alerts = BusinessAlerts(app, AppSite.DESKTOP_TEST)

    @Before fun enable() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Opening the app clears shown alerts, as the last test checks, so each test starts with
        // none.
        AppNotifications.appOpened(app)
        alerts.enable(user.token, user.id, "phone-1")
    }

    @Test fun theDistributorIsAskedForATokenAndItsTokenIsKept() {
        var asked: Pair<Intent, String?>? = null
        // The wrapper captures the register broadcast and its receiver permission instead of
        // sending them.
        val context = object : ContextWrapper(app) {
            override fun sendBroadcast(intent: Intent, receiverPermission: String?) { asked = intent to receiverPermission }
        }
        val site = BusinessAlerts(context, AppSite.WEBSITE_TEST)
        site.enable(user.token, user.id, "phone-1")
        assertEquals(BusinessPushBridge.REGISTER, asked!!.first.action)
        assertEquals(BusinessPushBridge.PERMISSION, asked!!.second)
        assertEquals("WEBSITE_TEST", asked!!.first.getStringExtra("site"))
        // The authority is the push authority followed by the site name in lower case; the token
        // call below goes to that same authority.
        assertEquals("lk.posex.app.push.website_test", asked!!.first.getStringExtra("authority"))

        // Acts as the distributor: the token arrives through the provider's call method, is kept
        // in that site's own preferences, and a job is scheduled.
        app.contentResolver.call(Uri.parse("content://lk.posex.app.push.website_test"), "token", "push-token-1", null)
        assertEquals("push-token-1", app.getSharedPreferences("business-alerts-website_test", Context.MODE_PRIVATE).getString("push_token", null))
        // The pending job id is offset by the site's ordinal, so each site schedules its own job.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(3921 + AppSite.WEBSITE_TEST.ordinal))
        site.registerPush()
        // registerPush sends the kept token to the backend together with the device id that was
        // given to enable.
        assertEquals("phone-1", backend.pushRegistrations().single { it.token == "push-token-1" }.deviceId)
    }

    @Test fun aPushedAlertShowsOnlyForItsUserAndSite() {
        // The first push is for another user and the second for another site, so neither may
        // produce a notification.
        push("someone-else", "DESKTOP_TEST", 11)
        push(user.id, "WEBSITE_APP", 12)
        assertTrue(notifications.isEmpty())
        push(user.id, "DESKTOP_TEST", 13)
        val shown = notifications.single().notification
        // The title is the notification type capitalised plus the business name ("sales" becomes
        // Sales · Main store). The text counts alerts received and shows the latest body.
        assertEquals("Sales · Main store", shown.extras.getString("android.title"))
        assertEquals("1 received · Bill 13", shown.extras.getString("android.text"))
    }

    @Test fun theSyncJobShowsQueuedAlerts() {
        backend.queueAlert(user, "DESKTOP_TEST", "Refund", "Bill 7 refunded", type = "refunds", businessName = "Main store")
        val job = Robolectric.buildService(AlertSyncJob::class.java).create().get()
        // The parameters are built by hand because the job service is driven directly rather than
        // by the scheduler.
        job.onStartJob(JobParameters(null, null, 3821, null, null, null, 0, false, false, false, null, null, null))
        waitFor { shadowOf(job).isJobFinished.takeIf { it } }
        // The job finished and did not ask to be rescheduled.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertEquals("Refunds · Main store", notifications.single().notification.extras.getString("android.title"))
    }

    @Test fun historyPagesAndDismissAndAppOpening() {
        (1..27).forEach { push(user.id, "DESKTOP_TEST", it.toLong()) }
        val group = notifications.single().notification
        // One grouped notification is shown, but its number counts all 27 alerts.
        assertEquals(27, group.number)
        val history = Robolectric.buildActivity(BusinessAlertHistoryActivity::class.java, shadowOf(group.actions.single().actionIntent).savedIntent).setup().get()
        // Waits until either page label is present, so the same helper works before and after
        // paging.
        val screen = { waitFor { history.window.decorView.withText("Page 1") ?: history.window.decorView.withText("Page 2") }; history.window.decorView }
        assertNotNull(screen().withText("Bill 27"))
        assertNull(screen().withText("Bill 2"))
        screen().withText("Older notifications")!!.performClick()
        waitFor { history.window.decorView.withText("Page 2") }
        assertNotNull(screen().withText("Bill 2"))

        // The delete intent is the one Android sends when the group is swiped away.
        group.deleteIntent.send()
        waitFor { notifications.isEmpty().takeIf { it } }
        // A new alert brings the dismissed group back.
        push(user.id, "DESKTOP_TEST", 28)
        // The count is 28, not 1: dismissing hides the group but keeps its tally.
        assertEquals(28, notifications.single().notification.number)
        AppNotifications.appOpened(app)
        assertTrue(notifications.isEmpty())
    }

    /**
     * Builds a message as the distributor sends it, with every field a string and created_at one
     * second ahead. It is delivered to the base push authority, which has no site suffix.
     */
    private fun push(userId: String, site: String, id: Long) {
        val data = Bundle().apply {
            putString("queue_id", id.toString()); putString("user_id", userId); putString("site", site)
            putString("title", "Sale"); putString("body", "Bill $id"); putString("notification_type", "sales")
            putString("business_name", "Main store"); putString("created_at_ms", (System.currentTimeMillis() + 1000).toString())
        }
        app.contentResolver.call(Uri.parse("content://lk.posex.app.push"), "message", null, data)
    }
}
