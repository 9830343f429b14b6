/*
 * Robolectric tests that drive the PosexDevice Capacitor plugin through the bridge of a fully
 * set-up MainActivity, the way the web UI calls it. Each test gets a fresh activity with the
 * WebView shadow installed, the shared printer capture emptied and DESKTOP_TEST saved as the site.
 * Bridge.call then runs one plugin method and spins the main looper until the call resolves or
 * rejects. USB printers are devices registered on the shadow UsbManager, and their bulk writes
 * collect in ShadowPrinterConnection. Saved files land in the PhoneDownloads provider, and the
 * tests that need a server talk to the one backend started for this JVM.
 */
package lk.posex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import com.getcapacitor.JSObject
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Both shadows apply to every test in this class: the service-worker controller is replaced for
 * the WebView setup, and every UsbDeviceConnection keeps the bytes sent over it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, ShadowPrinterConnection::class])
class PosexDevicePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Read from main on each use, so it is valid only after start() has built the activity, and
     * each test sees its own activity's bridge.
     */
    private val bridge get() = main.get().bridge

    @Before fun start() {
        // The WebView package must be set before the activity is built, so that its WebView finds
        // one installed.
        installWebView()
        // written lives in a companion object and outlives a test; without this reset, one test's
        // printed bytes would still be there for the next.
        ShadowPrinterConnection.written.reset()
        // The site saved here is what getInfo reports and what the alert job id below is offset
        // by.
        AppSite.save(app, AppSite.DESKTOP_TEST)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    // Destroying the activity stops the plugin's threads and takes it off the shared Bluetooth printers.
    @After fun stop() {
        main.pause().stop().destroy()
    }

    @Test fun usbPrinterIsAddedPerScopeAndPrintsEachJobOnce() {
        val device = attachUsbPrinter(granted = true)
        val usb = bridge.call(PLUGIN, "listUsbDevices").ok.getJSONArray("devices")
        assertEquals(device.deviceName, usb.getJSONObject(0).getString("device"))
        assertTrue(usb.getJSONObject(0).getBoolean("permission"))

        // Adding needs a scope, and the listings below show the printer under this scope only.
        val added = bridge.call(PLUGIN, "addPrinter", JSObject().put("scope", SCOPE).put("printer", usbPrinter(device)))
        val id = added.ok.getJSONObject("printer").getString("id")
        val listed = printers(SCOPE)
        assertEquals(1, listed.length())
        assertEquals(id, listed.getJSONObject(0).getString("id"))
        assertEquals("connected", listed.getJSONObject(0).getString("status"))
        // A printer is listed only under the scope it was added with: 7:12:4 differs from 7:12:3
        // in its last part and lists nothing.
        assertEquals(0, printers("7:12:4").length())

        // The web UI retries a receipt with the same job id: the printer gets it once.
        val receipt = "Receipt 42\n".toByteArray() + byteArrayOf(0x1d, 0x56, 0x00)
        // Each call builds the same printRaw request with job id sale-42; only the scope changes.
        val job = { scope: String -> JSObject().put("scope", scope).put("id", id).put("job", "sale-42").put("data", base64(receipt)) }
        // The second call repeats the job id and still resolves without error.
        repeat(2) { assertNull(bridge.call(PLUGIN, "printRaw", job(SCOPE)).error) }
        // The printer received the receipt bytes once, not twice. Since the shadow only keeps
        // bytes on releaseInterface, this also shows the interface was released after the job.
        assertArrayEquals(receipt, ShadowPrinterConnection.written.toByteArray())
        // With a two-part scope, the plugin is expected to reject the job with this message
        // instead of printing.
        assertEquals("Sign in and select a business/branch first", bridge.call(PLUGIN, "printRaw", job("7:12")).error)
    }

    @Test fun usbAccessAnswersAndAttachedPrintersReachUsbPrintersChangedListeners() {
        // Registered without permission, so adding it must first ask Android for access.
        val device = attachUsbPrinter(granted = false)
        // Listening starts before the permission answer arrives, so the event that answer causes
        // is not missed.
        val answered = listen("usbPrintersChanged")
        // Without access the plugin asks Android for it and rejects with NativePrinters' message.
        val add = bridge.call(PLUGIN, "addPrinter", JSObject().put("scope", SCOPE).put("printer", usbPrinter(device)))
        assertEquals("Allow USB access first", add.error)
        // The user allows it; Android answers through the plugin's PendingIntent.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        // FLAG_NO_CREATE only returns a PendingIntent that already exists for request code 0 and
        // an equal intent, so this finds the one the plugin registered when it asked; if none
        // exists, the !! fails the test.
        val request = PendingIntent.getBroadcast(app, 0, Intent("lk.posex.app.USB_PERMISSION").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        // send fills this intent into the broadcast, adding the device and granted extras that
        // UsbManager would put there.
        request.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // The listener kept by listen() resolves once the plugin handles the answer, with the
        // device now shown as permitted.
        val devices = answered.await().ok.getJSONArray("devices")
        assertEquals(device.deviceName, devices.getJSONObject(0).getString("device"))
        assertTrue(devices.getJSONObject(0).getBoolean("permission"))

        // Plugging a permitted printer in opens UsbPrinterAttachActivity, which refreshes the running app.
        val attached = listen("usbPrintersChanged")
        // Only create() is run: the attach activity is expected to report the device while it is
        // being created.
        Robolectric.buildActivity(UsbPrinterAttachActivity::class.java,
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)).create()
        assertEquals(device.deviceName, attached.await().ok.getJSONArray("devices").getJSONObject(0).getString("device"))
    }

    @Test fun saveFileWritesToDownloadsAndPostsDownloadComplete() {
        // Registers PhoneDownloads under the MediaStore authority, so the plugin's inserts, writes
        // and updates in Downloads go to its rows.
        val downloads = Robolectric.setupContentProvider(PhoneDownloads::class.java, MediaStore.AUTHORITY)
        // Granted so that the plugin may post the download notification checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val csv = "item,qty\nTea,2\n".toByteArray()
        // The name holds a colon and the MIME type a charset parameter; the plugin is expected to
        // change both.
        val saved = bridge.call(PLUGIN, "saveFile", JSObject().put("name", "Sales: May.csv").put("mime", "text/csv; charset=utf-8").put("data", base64(csv)))
        val uri = Uri.parse(saved.ok.getString("uri"))

        assertArrayEquals(csv, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        val row = downloads.rows.getValue(uri)
        // Sales: May.csv is saved as Sales_ May.csv: the colon becomes an underscore and the space
        // stays.
        assertEquals("Sales_ May.csv", row.getAsString(MediaColumns.DISPLAY_NAME))
        // The parameter after the semicolon is dropped from the stored MIME type.
        assertEquals("text/csv", row.getAsString(MediaColumns.MIME_TYPE))
        // IS_PENDING is expected to be 0 once saveFile resolves, so the file is no longer pending.
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))

        // single() also checks that exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Download complete", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Sales_ May.csv", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping the notification is expected to open OpenDownloadActivity with the saved file's
        // uri as its data.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(OpenDownloadActivity::class.java.name, open.component?.className)
        assertEquals(uri, open.data)
    }

    @Test fun downloadApkFetchesTheGatewayAppWithTheUsersToken() {
        val downloads = Robolectric.setupContentProvider(PhoneDownloads::class.java, MediaStore.AUTHORITY)
        val apk = "PK\u0003\u0004 sms gateway 2.0.1".toByteArray()
        backend.publishApk("2.0.1", 201, apk)
        // The backend lives for the whole JVM and refuses a username that already exists, so each
        // test makes a unique one.
        val user = backend.createUser("cashier-${UUID.randomUUID()}", "secret")

        // u_expired was never issued, so the backend answers 401 with "Sign in again." and the
        // plugin rejects with that text.
        assertEquals("Sign in again.", bridge.call(PLUGIN, "downloadApk", JSObject().put("token", "u_expired")).error)
        val saved = bridge.call(PLUGIN, "downloadApk", JSObject().put("token", user.token))
        val uri = Uri.parse(saved.ok.getString("uri"))
        assertArrayEquals(apk, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // The display name is sms-gateway.apk, not the PosEx-2.0.1.apk that the backend names in
        // its Content-Disposition header.
        assertEquals("sms-gateway.apk", downloads.rows.getValue(uri).getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("application/vnd.android.package-archive", downloads.rows.getValue(uri).getAsString(MediaColumns.MIME_TYPE))
    }

    @Test fun businessAlertsEnableAgainstTheBackendAndScheduleTheSyncJob() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val user = backend.createUser("owner-${UUID.randomUUID()}", "secret")
        // The web UI sends the user id as a JSON number.
        val options = JSObject().put("token", user.token).put("userId", user.id.toInt()).put("deviceId", "till-1")
        val status = bridge.call(PLUGIN, "enableBusinessAlerts", options).ok
        assertTrue(status.getBoolean("enabled"))
        assertFalse(status.getBoolean("immediatePush"))
        // The scheduled job's id is expected to be 3821 plus the site's ordinal, so each site has
        // its own job; the !! fails the test when none is pending.
        val job = scheduler.getPendingJob(3821 + AppSite.DESKTOP_TEST.ordinal)!!
        assertEquals(AlertSyncJob::class.java.name, job.service.className)
        // The job runs periodically, every 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.intervalMillis)

        // The stored alerts token reads the inbox: an alert queued after enabling is shown.
        backend.queueAlert(user, "DESKTOP_TEST", "Sale", "LKR 1,200 at Main branch")
        // At enabling, the backend's cursor was set to the newest alert, so exactly this one alert
        // comes after it and is shown.
        assertEquals(1, bridge.call(PLUGIN, "refreshBusinessAlerts").ok.getInt("shown"))

        assertNull(bridge.call(PLUGIN, "disableBusinessAlerts").error)
        // Disabling cancels the scheduled job.
        assertNull(scheduler.getPendingJob(3821 + AppSite.DESKTOP_TEST.ordinal))
        // Here userId is sent as the string the backend gave, not as a number.
        assertFalse(bridge.call(PLUGIN, "businessAlertsStatus", JSObject().put("userId", user.id)).ok.getBoolean("enabled"))
    }

    @Test fun settingsShortcutsOpenTheirScreens() {
        val info = bridge.call(PLUGIN, "getInfo").ok
        assertEquals("1.0.7", info.getString("version"))
        assertEquals(38, info.getInt("build"))
        assertEquals("DESKTOP_TEST", info.getString("site"))
        assertTrue(info.getBoolean("bluetooth"))

        assertEquals(GatewaySettingsActivity::class.java.name, opened("openSmsSettings").component?.className)
        val settings = opened("openAppSettings", JSObject().put("theme", "dark").put("accent", "#0a7"))
        assertEquals(AppSettingsActivity::class.java.name, settings.component?.className)
        assertEquals("dark", settings.getStringExtra("theme"))
        assertEquals("#0a7", settings.getStringExtra("accent"))
        // Expected to open Android's notification settings for the Bluetooth printer service's
        // channel.
        val channel = opened("openBluetoothPrinterNotificationSettings")
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
        assertEquals(BluetoothPrinterService.CHANNEL, channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test fun openWhatsAppNeedsAValidNumber() {
        // 12-34 is rejected as invalid, and no activity is started.
        assertEquals("Enter a valid phone number", bridge.call(PLUGIN, "openWhatsApp", JSObject().put("phone", "12-34")).error)
        assertNull(shadowOf(main.get()).nextStartedActivity)
        val chat = opened("openWhatsApp", JSObject().put("phone", "077 123 4567").put("text", "Order #12 is ready"))
        assertEquals(Intent.ACTION_VIEW, chat.action)
        // 077 123 4567 becomes 94771234567: the spaces are dropped and the leading 0 is replaced
        // by 94. The text is percent-encoded, with %20 for each space and %23 for #.
        assertEquals("https://wa.me/94771234567?text=Order%20%2312%20is%20ready", chat.dataString)
    }

    /**
     * A rejected call fails the test here; the returned intent is the next activity MainActivity
     * started.
     */
    private fun opened(method: String, data: JSObject = JSObject()): Intent {
        assertNull(bridge.call(PLUGIN, method, data).error)
        return shadowOf(main.get()).nextStartedActivity
    }

    /**
     * The printers array that listPrinters gives for one scope.
     */
    private fun printers(scope: String) = bridge.call(PLUGIN, "listPrinters", JSObject().put("scope", scope)).ok.getJSONArray("printers")

    /** Adds a listener as the web UI does: Capacitor keeps the call and resolves it for each event. */
    private fun listen(event: String) = RecordingCall("addListener", JSObject().put("eventName", event)).also {
        // Not awaited: Capacitor keeps an addListener call open and resolves it for each event, so
        // it does not settle now.
        bridge.callPluginMethod(PLUGIN, "addListener", it)
        // Calls run in order on the bridge's plugin thread: once this one settles, the listener is in place.
        bridge.call(PLUGIN, "getInfo")
    }

    /**
     * The printer JSON the web UI sends: USB transport, with the device's deviceName as its
     * device.
     */
    private fun usbPrinter(device: UsbDevice) = JSObject().put("name", "Counter").put("transport", "usb").put("device", device.deviceName)

    /** A USB receipt printer as Android describes it: a printer-class interface with a bulk OUT endpoint. */
    private fun attachUsbPrinter(granted: Boolean): UsbDevice {
        // Interface 0 of the USB printer class, holding one bulk OUT and one bulk IN endpoint of
        // 64 bytes each.
        val printer = UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
            setEndpoints(arrayOf<Parcelable>(
                UsbEndpoint(0x01 or UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02 or UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "", 0x80, 50).apply { setInterfaces(arrayOf<Parcelable>(printer)) }
        // The deviceName /dev/bus/usb/001/004 is the value the plugin reports as device and that
        // addPrinter is given back.
        val device = UsbDevice.Builder("/dev/bus/usb/001/004", 0x0416, 0x5011, 0, 0, 0, "Winbond", "POS-80", "1.00",
            arrayOf(configuration), "PX-1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Default() { override fun getSerial(packageName: String?) = "PX-1" })
        // granted sets whether the shadow UsbManager reports permission for this device.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, granted)
        return device
    }

    /** The call's result; a rejection fails the test with its message. */
    private val RecordingCall.ok get() = checkNotNull(result) { "$methodName rejected: $error" }

    /**
     * Standard Base64 with padding and no line breaks, as the data field of saveFile and printRaw
     * carries it.
     */
    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private companion object {
        const val PLUGIN = "PosexDevice"
        // A three-part scope; the printing test shows that a two-part one is refused.
        const val SCOPE = "7:12:3"
    }
}

/**
 * Robolectric pipes bulkTransfer's bytes (up to 1 KiB) to getOutgoingDataStream and drops them when the
 * interface is released, as the plugin does after each job; this keeps what was sent before that.
 */
@Implements(UsbDeviceConnection::class)
class ShadowPrinterConnection : ShadowUsbDeviceConnection() {
    /**
     * readNBytes(available()) takes only what is already buffered, so it does not block, and it
     * runs before super drops the stream.
     */
    @Implementation override fun releaseInterface(intf: UsbInterface?): Boolean {
        outgoingDataStream.let { written.write(it.readNBytes(it.available())) }
        return super.releaseInterface(intf)
    }

    /**
     * One buffer for every connection in the JVM, so each test must reset it before use.
     */
    companion object { val written = ByteArrayOutputStream() }
}

/**
 * The phone's MediaStore as far as Downloads go: each row's values and bytes. Robolectric can't close a
 * ParcelFileDescriptor on this JDK (java.io isn't opened to it), so the bytes go through its stream hooks.
 */
class PhoneDownloads : ContentProvider() {
    /**
     * Public so that tests can read each inserted row's values by its uri.
     */
    val rows = mutableMapOf<Uri, ContentValues>()
    private val files = mutableMapOf<Uri, ByteArrayOutputStream>()

    override fun onCreate() = true
    /**
     * Row ids count up from 1 with the number of rows. Each row gets an empty byte buffer and
     * stream hooks on the shadow ContentResolver.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, rows.size + 1L).also { row ->
        rows[row] = ContentValues(values)
        files[row] = ByteArrayOutputStream()
        shadowOf(context!!.contentResolver).apply {
            // Opening for writing empties the buffer, so each write replaces the file's bytes
            // rather than appending to them.
            registerOutputStreamSupplier(row) { files.getValue(row).apply { reset() } }
            // Opening for reading gives a copy of the bytes as they are at that moment.
            registerInputStreamSupplier(row) { files.getValue(row).toByteArray().inputStream() }
        }
    }
    /**
     * Merges the values into the existing row and reports 1, or 0 for an unknown uri.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = rows[uri]?.let { it.putAll(values); 1 } ?: 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (rows.remove(uri) != null && files.remove(uri) != null) 1 else 0
    /**
     * Queries return no cursor.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
    /**
     * The MIME type stored in the row, or null for an unknown uri.
     */
    override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaColumns.MIME_TYPE)
}
