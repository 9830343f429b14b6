/*
 * Runs the SMS gateway against a loopback test backend. It covers pairing from the settings
 * screen, sending one queued job as a multipart SMS and reporting each part's sent and delivered
 * results, refusing a job that SendHistory already marks as sent, and turning the gateway off
 * while it is still connecting. GatewayRuntime.resume only asks for GatewayService, so the test
 * starts that service itself with Robolectric. Each controller is kept so that stopGateway can
 * disable and destroy them all. Waiting is done by polling with the main looper idled, because the
 * service connects on its worker rather than on the main thread.
 */
package lk.posex.app

import android.Manifest
import android.app.Activity
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller started by launch is collected here; a test that destroys one itself
     * removes it from the list first.
     */
    private val services = mutableListOf<ServiceController<GatewayService>>()

    @Before fun localBackend() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // The first Settings applies the public default; the loopback server saved after it is kept.
        Settings(app).server = SERVER
    }

    /**
     * Teardown fails if any service is still marked running once the gateway is disabled and every
     * controller is destroyed.
     */
    @After fun stopGateway() {
        GatewayRuntime.disable(app)
        services.forEach { it.destroy() }
        assertFalse(GatewayService.running)
    }

    @Test fun pairsWithTheCodeTypedOnTheScreen() {
        val code = backend.createPairingCode("Lanka Mart", "Kandy", "Asia/Colombo")
        val activity = Robolectric.buildActivity(GatewaySettingsActivity::class.java).setup().get()
        val screen = activity.window.decorView
        val field = screen.first(EditText::class.java)!!
        // A wrong length is refused on the spot, before any request.
        field.setText(code.drop(1))
        screen.withText("Pair with POSEX")!!.performClick()
        assertEquals("Enter the eight-character code from POSEX", ShadowToast.getTextOfLatestToast())
        // The status stays empty, which shows no pairing request was made.
        assertEquals("", Settings(app).status)
        // Case, dashes and spaces don't count.
        field.setText(code.lowercase().chunked(4).joinToString("-"))
        screen.withText("Pair with POSEX")!!.performClick()
        // Pairing completes off the main thread, so the saved device id is polled for.
        until("paired") { Settings(app).deviceId.isNotEmpty() }
        assertEquals("Lanka Mart / Kandy", Settings(app).label)
        until("gateway card") { activity.window.decorView.withText("Background gateway") != null }
        assertNotNull(activity.window.decorView.withText("Lanka Mart / Kandy"))
        // Once paired, the code field is gone from the screen.
        assertNull(activity.window.decorView.first(EditText::class.java))
    }

    @Test fun sendsAJobAsOneMultipartSmsAndReportsItsResults() {
        val service = startGateway()
        // About 240 characters, twelve item lines alone being 204, so the text cannot fit in one
        // 160-character SMS.
        val message = "Bill 1042: " + "Rice 2kg 540.00, ".repeat(12) + "total 6480.00. Thank you!"
        val job = backend.queueSms("077 123 4567", message)
        val accepted = backend.awaitSmsState(job, "accepted")
        val sms = lastSms(service)
        // The local number with spaces arrives in international form, the form Policy.phone gives.
        assertEquals("+94771234567", sms.destinationAddress)
        assertEquals(message, sms.parts.joinToString(""))
        assertTrue(sms.parts.size > 1)
        // The backend's accepted record counts the same number of parts the SMS was split into,
        // and each part has one sent intent and one delivery intent.
        assertEquals(sms.parts.size, accepted.parts)
        assertEquals(sms.parts.size, sms.sentIntents.size)
        assertEquals(sms.parts.size, sms.deliveryIntents.size)
        // The radio's part: each part's sent (then delivered) intent fires; SmsResultReceiver records and reports it.
        sms.sentIntents.forEach { it.send(app, Activity.RESULT_OK, null) }
        // Idling delivers the queued results to the receiver on the main looper.
        ShadowLooper.idleMainLooper()
        val sent = backend.awaitSmsState(job, "sent")
        // Every part index from 0 to n-1 is reported, each with stage sent, ok true and code
        // RESULT_OK.
        assertEquals((0 until sms.parts.size).toSet(), sent.statuses.map { it["part"] }.toSet())
        assertTrue(sent.statuses.all { it["stage"] == "sent" && it["ok"] == true && it["code"] == Activity.RESULT_OK })
        assertEquals("sent", SendHistory(app, SERVER).use { it.state(job) })
        sms.deliveryIntents.forEach { it.send(app, Activity.RESULT_OK, null) }
        ShadowLooper.idleMainLooper()
        backend.awaitSmsState(job, "delivered")
    }

    @Test fun aJobThatAlreadyWentOutIsRejectedNotSentTwice() {
        // The phone sent it, then lost the connection before "accepted" reached the backend.
        val job = backend.queueSms("0771234567", "Your order is ready")
        // The job is marked sent locally before the gateway starts, so Policy.maySend refuses it
        // when the backend offers it.
        SendHistory(app, SERVER).use { it.sent(job) }
        val service = startGateway()
        assertEquals("Already sent", backend.awaitSmsState(job, "rejected").error)
        // Nothing reached the SIM's SmsManager.
        assertNull(lastSms(service))
        assertEquals("sent", SendHistory(app, SERVER).use { it.state(job) })
    }

    @Test fun turnOffStopsTheGatewayEvenWhileItConnects() {
        // Turned off from its notification right after it started, while it still connects.
        val service = startGateway(connected = false)
        // The Turn off action's intent is a service start; the next line replays it into the
        // running service.
        shadowOf(service).lastForegroundNotification.actions.single { it.title == "Turn off" }.actionIntent.send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertFalse(Settings(app).enabled)
        // Turning off asks for the service to stop, but Robolectric does not destroy it, so the
        // test does that next.
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        services.removeLast().destroy()
        assertFalse(GatewayService.running)
        // A sticky restart after that stops itself at once.
        val restarted = Robolectric.buildService(GatewayService::class.java, null).also { services += it }.create().startCommand(0, 3).get()
        assertTrue(shadowOf(restarted).isStoppedBySelf)
        // Once the attempt under way is over, the backend has no connection to hand jobs to; they wait.
        until("the attempt under way is over") { service.worker.isTerminated }
        val job = backend.queueSms("0771234567", "Your order is ready")
        // The job stays queued because no gateway connection exists to take it.
        backend.awaitSmsState(job, "queued")
        // Switched on again, the gateway sends what waited.
        Settings(app).enabled = true
        // resume starts the service again, and the job that waited is then accepted.
        launch()
        backend.awaitSmsState(job, "accepted")
    }

    /** Pairs through the backend's claim and switches the gateway on. */
    private fun startGateway(connected: Boolean = true): GatewayService {
        // Claims a fresh pairing code on the backend directly, skipping the screen, then saves the
        // device token and id that the backend returns.
        val claim = Api(SERVER).request("/api/v1/sms-gateway/pair/claim", "POST", JSONObject().put("code", backend.createPairingCode("Lanka Mart", "Galle")))
        Settings(app).run {
            pair(claim.getString("device_token"), claim.getJSONObject("device").getString("id"), "Lanka Mart / Galle", "Asia/Colombo")
            // The same subscription id that lastSms uses to read from this SIM's SmsManager.
            sim = SIM
            enabled = true
        }
        return launch(connected)
    }

    /** Android's part: starts the service GatewayRuntime.resume asked for. */
    private fun launch(connected: Boolean = true): GatewayService {
        GatewayRuntime.resume(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(GatewayService::class.java.name, intent.component?.className)
        val controller = Robolectric.buildService(GatewayService::class.java, intent).also { services += it }
        val service = controller.create().startCommand(0, 1).get()
        // The connection must also be for desktop-test, the key that Policy.backendKey gives the
        // loopback server.
        if (connected) until("connected") { GatewayService.connected && GatewayService.activeBackend == "desktop-test" }
        return service
    }

    /** What the service last handed to its SIM's SmsManager. */
    private fun lastSms(service: GatewayService) =
        shadowOf(service.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(SIM)).lastSentMultipartTextMessageParams

    /**
     * Checks done every 10 ms, idling the main looper each time. After the given seconds it fails
     * with the saved gateway status in the message.
     */
    private fun until(what: String, seconds: Long = 10, done: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done()) {
            check(System.nanoTime() < end) { "Not $what after $seconds s; status: ${Settings(app).status}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * A depth-first search of the view tree, the root included, for the first view of the given
     * type.
     */
    private fun <T : View> View.first(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).first(type) }
        else -> null
    }

    private companion object {
        /**
         * The one loopback origin Policy.server accepts; port 18101 is refused.
         */
        const val SERVER = "http://localhost:18100"
        const val SIM = 1
    }
}
