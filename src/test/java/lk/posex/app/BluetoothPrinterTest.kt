/*
 * Exercises the Bluetooth printer path through the Capacitor bridge's PosexDevice plugin. A bonded
 * device is listed, added as a printer in one scope, connected, printed to twice, and disconnected
 * from its foreground notification. The connect call only records a started
 * BluetoothPrinterService, so the test builds and starts that service from the recorded intent.
 * The status read through listPrinters goes from connected back to available. The printed bytes
 * are read from the socket that the native session holds, which the test reaches by reflection.
 */
package lk.posex.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.util.Base64
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class BluetoothPrinterTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Before each test: grants the runtime permissions, turns the adapter on, bonds one classic
     * device whose name the list check expects, and saves DESKTOP_TEST as the site.
     */
    @Before fun pairPrinter() {
        installWebView()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        adapter.enable()
        val printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        shadowOf(printer).setName("Counter printer")
        shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        AppSite.save(app, AppSite.DESKTOP_TEST)
    }

    @Test fun aConnectedPrinterStaysReadyUntilDisconnected() {
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
        val paired = bridge.call("PosexDevice", "listBluetoothPrinters").result!!.getJSONArray("devices").getJSONObject(0)
        assertEquals("Counter printer", paired.getString("name"))
        // The address is given in lower case while the bonded device was created in upper case, so
        // adding a printer has to accept either case.
        val printer = JSObject().put("name", "Counter").put("transport", "bluetooth").put("device", "00:11:22:aa:bb:cc")
        val id = bridge.call("PosexDevice", "addPrinter", JSObject().put("scope", SCOPE).put("printer", printer)).result!!
            .getJSONObject("printer").getString("id")
        val target = JSObject().put("scope", SCOPE).put("id", id)
        bridge.call("PosexDevice", "connectPrinter", target)

        val started = shadowOf(app).nextStartedService
        assertEquals(BluetoothPrinterService::class.java.name, started.component?.className)
        // Robolectric only records started services, so the service is created and started here
        // from the intent that connectPrinter sent.
        val service = Robolectric.buildService(BluetoothPrinterService::class.java, started).create().startCommand(0, 1).get()
        // single() fails unless the foreground notification carries exactly one action.
        val disconnect = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Disconnect", disconnect.title)
        assertEquals("connected", status(bridge, target))

        // The payload is Base64 without line wraps, and both printRaw calls below use the same job
        // id.
        val job = JSObject().put("scope", SCOPE).put("id", id).put("job", "bill-1").put("data", Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP))
        val socket = socket()
        bridge.call("PosexDevice", "printRaw", job)
        bridge.call("PosexDevice", "printRaw", job)
        val sink = shadowOf(socket).outputStreamSink
        // Everything available in the sink is read; if the repeated job id had printed again, the
        // string would be hellohello instead of hello.
        assertEquals("hello", String(ByteArray(sink.available()).also { sink.read(it) }))

        // Replays the Disconnect action's intent into onStartCommand with a new start id, as a tap
        // on the action would.
        service.onStartCommand(shadowOf(disconnect.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("available", status(bridge, target))
    }

    /**
     * Returns the first printer's status in the scope; only one printer is ever added.
     */
    private fun status(bridge: com.getcapacitor.Bridge, target: JSObject) =
        bridge.call("PosexDevice", "listPrinters", JSObject().put("scope", target.getString("scope"))).result!!
            .getJSONArray("printers").getJSONObject(0).getString("status")

    // The printer link the background session holds.
    private fun socket(): BluetoothSocket {
        val printers = NativeBluetoothPrinters.get(app)
        // The private session field and then its socket field are read by reflection, so renaming
        // either one breaks this test only when it runs.
        val session = NativeBluetoothPrinters::class.java.getDeclaredField("session").apply { isAccessible = true }.get(printers)
        return session.javaClass.getDeclaredField("socket").apply { isAccessible = true }.get(session) as BluetoothSocket
    }

    /**
     * Three colon-separated parts, the user:business:branch form that NativePolicy.scope accepts.
     */
    private companion object { const val SCOPE = "user-1:2:3" }
}
