/*
 * Keeps a per-site catalogue of USB, network and Bluetooth printers in shared preferences and
 * sends raw byte jobs to them. Catalogue rows live as one JSON array: add appends rows, list and
 * selected read them filtered by scope, and print looks up a row and routes the bytes by its
 * "transport" value. Each print passes through RawPrintLedger, whose records are stored as "job:"
 * preference entries, so a job the ledger reports as completed with the same fingerprint is not
 * sent again. An in-memory map of the last successful socket open per printer id is shared by add,
 * connect, list and print. close shuts down the scheduler that cuts off slow network writes.
 */
package lk.posex.app

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

internal class NativePrinters(context: Context, private val site: AppSite) {
    /**
     * DESKTOP_TEST uses the unsuffixed file; other sites get their own file, so catalogues and job
     * records stay separate per site.
     */
    private val prefs = context.getSharedPreferences(if (site == AppSite.DESKTOP_TEST) "native_printers" else "native_printers_${site.storageSuffix}", Context.MODE_PRIVATE)
    val usb = context.getSystemService(UsbManager::class.java)
    /**
     * Used only to force-close network sockets after 25 seconds; it stays alive until close is
     * called.
     */
    private val timeout = Executors.newSingleThreadScheduledExecutor()
    internal val bluetooth = NativeBluetoothPrinters.get(context)
    /**
     * Printer id to the elapsedRealtime of the last successful socket open; held only in memory.
     */
    private val checked = mutableMapOf<String, Long>()
    private val ledger = RawPrintLedger(object : PrintRecordStore {
        // No stored entry gives null; a stored entry missing "fingerprint" or "state" makes
        // getString throw.
        override fun get(id: String) = prefs.getString("job:$id", null)?.let {
            JSONObject(it).let { row -> PrintRecord(row.getString("fingerprint"), row.getString("state")) }
        }

        override fun put(id: String, record: PrintRecord) {
            // commit is synchronous and a false result becomes an exception, so the record is on
            // disk before put returns; "time" is kept only for pruning.
            check(prefs.edit().putString("job:$id", JSONObject().put("fingerprint", record.fingerprint).put("state", record.state).put("time", System.currentTimeMillis()).toString()).commit()) { "Could not save print result" }
            // Keep only the newest 1000 sent jobs in the local ledger.
            val rows = prefs.all.filterKeys { it.startsWith("job:") }.mapNotNull { (key, value) ->
                runCatching { JSONObject(value.toString()).let { Triple(key, it.optString("state"), it.optLong("time")) } }.getOrNull()
            }.filter { it.second == "sent" }.sortedByDescending { it.third }
            // Only "sent" rows are counted and pruned; rows in other states are never removed
            // here. With 1003 sent rows the three oldest are dropped, using an asynchronous apply.
            if (rows.size > 1000) prefs.edit().apply { rows.drop(1000).forEach { remove(it.first) }; apply() }
        }
    })

    /**
     * A missing catalogue reads as an empty list.
     */
    private fun rows() = JSONArray(prefs.getString("catalogue", "[]")).let { array -> List(array.length()) { array.getJSONObject(it) } }
    private fun save(rows: List<JSONObject>) { check(prefs.edit().putString("catalogue", JSONArray(rows).toString()).commit()) { "Check failed." } }
    /**
     * Returns the first (interface, bulk OUT endpoint) pair from printer-class or vendor-specific
     * interfaces, or null. print claims the first and writes to the second.
     */
    private fun endpoint(device: UsbDevice) = (0 until device.interfaceCount).map { device.getInterface(it) }.filter { it.interfaceClass in listOf(UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_CLASS_VENDOR_SPEC) }.flatMap { i -> (0 until i.endpointCount).map { i.getEndpoint(it) }.filter { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }.map { i to it } }.firstOrNull()

    /**
     * supportsDefaultHandler is false for a device that only has vendor-specific interfaces; the
     * fallback name shows vendor and product ids in decimal.
     */
    fun devices() = JSONArray(usb.deviceList.values.filter { endpoint(it) != null }.map {
        JSONObject().put("device", it.deviceName).put("name", it.productName?.takeIf(String::isNotBlank) ?: "USB printer ${it.vendorId}:${it.productId}").put("supportsDefaultHandler", it.deviceClass == UsbConstants.USB_CLASS_PRINTER || (0 until it.interfaceCount).any { i -> it.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER }).put("permission", usb.hasPermission(it))
    })

    /**
     * Throws when no row matches the normalized scope and id, so every caller fails before
     * touching hardware.
     */
    fun selected(scope: String, id: String): JSONObject = rows().firstOrNull { it.optString("scope") == NativePolicy.scope(scope) && it.optString("id") == id } ?: error("This printer is not saved for the current user/business/branch")

    fun device(row: JSONObject): UsbDevice {
        val matches = usb.deviceList.values.filter { it.vendorId == row.getInt("vendor") && it.productId == row.getInt("product") && endpoint(it) != null }
        val serial = row.optString("serial")
        // Reading a serial number can fail, so such devices count as non-matching.
        if (serial.isNotEmpty()) return matches.firstOrNull { usb.hasPermission(it) && runCatching { it.serialNumber == serial }.getOrDefault(false) } ?: matches.singleOrNull()?.takeIf { !usb.hasPermission(it) } ?: error("Saved USB printer is disconnected")
        // Without a saved serial, exactly one matching device must be attached.
        return matches.singleOrNull() ?: error("Connect the saved USB printer. Multiple identical printers need a distinct serial number.")
    }

    fun list(scope: String, probeNetwork: Boolean = false) = JSONArray(rows().filter { it.optString("scope") == NativePolicy.scope(scope) }.map {
        // USB lookup errors from device() show as "not_connected" instead of failing the whole
        // list.
        val status = when (it.getString("transport")) { "usb" -> runCatching { if (usb.hasPermission(device(it))) "connected" else "permission_required" }.getOrDefault("not_connected"); "network" -> networkStatus(it, probeNetwork); "bluetooth" -> bluetooth.status(scope, it.getString("id"), it.getString("address")); else -> "not_connected" }
        // These rows were just parsed from preferences, so removing fields changes only the
        // returned copy.
        it.remove("serial"); it.remove("scope"); it.remove("address"); it.put("status", status)
    })

    private fun networkStatus(row: JSONObject, probe: Boolean): String {
        val id = row.getString("id")
        val now = SystemClock.elapsedRealtime()
        // The -60000 default makes an unseen id stale. A success within the last 30 seconds, such
        // as 10 seconds ago, returns "connected" without opening a socket.
        if (now - (checked[id] ?: -60_000L) < 30_000) return "connected"
        if (!probe) return "available"
        // A one-second probe; success refreshes the cache and any failure reads as
        // "not_connected".
        return runCatching { openSocket(row.getString("host"), row.getInt("port"), 1000).close(); checked[id] = SystemClock.elapsedRealtime(); "connected" }
            .getOrDefault("not_connected")
    }

    fun add(scope: String, input: JSONObject): JSONObject {
        // Result is discarded; only an error thrown here stops the add.
        NativePolicy.scope(scope)
        // Trimming happens before the empty check, so a whitespace-only name is rejected.
        val name = input.getString("name").trim().take(120)
        require(name.isNotEmpty()) { "Enter a printer name" }
        val printer = JSONObject().put("id", "android:${UUID.randomUUID()}").put("scope", scope).put("name", name).put("barcode", input.optBoolean("barcode"))
        when (input.getString("transport")) {
            "usb" -> {
                val device = checkNotNull(usb.deviceList[input.getString("device")]) { "USB printer disconnected" }
                require(endpoint(device) != null && usb.hasPermission(device)) { "Allow USB access first" }
                // A null or unreadable serial is stored as empty, which device() treats as no
                // serial.
                val serial = runCatching { device.serialNumber ?: "" }.getOrDefault("")
                printer.put("transport", "usb").put("vendor", device.vendorId).put("product", device.productId).put("serial", serial)
                // Two identical printers without serials count as duplicates.
                check(rows().none { it.optString("scope") == scope && it.optString("transport") == "usb" && it.optInt("vendor") == device.vendorId && it.optInt("product") == device.productId && it.optString("serial") == serial }) { "This USB printer is already added" }
            }
            "network" -> run {
                // The printer must accept a connection before it is saved; the port defaults to
                // 9100.
                val host = input.getString("host").trim(); val port = input.optInt("port", 9100); openSocket(host, port).close()
                // Seeding the cache lets list report "connected" for the next 30 seconds.
                printer.put("transport", "network").put("host", host).put("port", port); checked[printer.getString("id")] = SystemClock.elapsedRealtime()
            }
            "bluetooth" -> {
                val address = bluetooth.pairedAddress(input.getString("device"))
                check(rows().none { it.optString("scope") == scope && it.optString("transport") == "bluetooth" && it.optString("address") == address }) { "This Bluetooth printer is already added" }
                printer.put("transport", "bluetooth").put("address", address)
            }
            else -> error("Choose USB, Wi-Fi/LAN or Bluetooth")
        }
        // save serializes the row before the address is removed below, so the stored row keeps it.
        save(rows() + printer)
        return printer.apply { remove("address") }
    }

    fun remove(scope: String, id: String) {
        val row = selected(scope, id)
        // selected runs first, so removing an unknown id throws instead of silently doing nothing.
        save(rows().filterNot { it.optString("scope") == scope && it.optString("id") == id })
        if (row.getString("transport") == "bluetooth") bluetooth.disconnect(scope, id)
    }

    // Only private LAN addresses are accepted as network printers.
    private fun openSocket(host: String, port: Int, timeoutMillis: Int = 4000): Socket {
        // 253 is the maximum length of a DNS name.
        require(host.length in 1..253 && port in 1..65535) { "Enter a valid printer address and port" }
        val addresses = java.net.InetAddress.getAllByName(host)
        // Every resolved address must be site-local or link-local; a single public address rejects
        // the host.
        require(addresses.isNotEmpty() && addresses.all { (it.isSiteLocalAddress || it.isLinkLocalAddress) && !it.isLoopbackAddress && !it.isMulticastAddress }) { "Use the printer's local Wi-Fi/LAN IP address" }
        // Only the first address is tried, and the socket is closed when the connect fails.
        return Socket().apply { try { connect(java.net.InetSocketAddress(addresses.first(), port), timeoutMillis) } catch (error: Exception) { close(); throw error } }
    }

    /**
     * Checks that a saved printer can be reached without sending any bytes.
     */
    fun connect(scope: String, id: String) {
        val row = selected(scope, id)
        when (row.getString("transport")) {
            "usb" -> check(usb.hasPermission(device(row))) { "Allow USB access" }
            "bluetooth" -> bluetooth.withConnection(site, scope, id, row.getString("address"), requireBackground = true) { }
            "network" -> { openSocket(row.getString("host"), row.getInt("port")).close(); checked[id] = SystemClock.elapsedRealtime() }
            else -> error("Unsupported printer connection")
        }
    }

    fun print(scope: String, id: String, job: String, bytes: ByteArray) {
        // Payload size must be between 1 and NativePolicy.MAX_BYTES.
        require(bytes.isNotEmpty() && bytes.size <= NativePolicy.MAX_BYTES) { "Print payload is empty or too large" }
        val printer = selected(scope, id)
        // The fingerprint covers both the printer and the bytes, so reusing a job id for another
        // printer or content gives a different fingerprint.
        val fingerprint = NativePolicy.fingerprint("$scope:$id", bytes)
        if (ledger.completed(job, fingerprint)) return
        when (printer.getString("transport")) {
            "bluetooth" -> bluetooth.withConnection(site, scope, id, printer.getString("address")) { ledger.send(job, fingerprint) { bluetooth.write(it, bytes) } }
            "usb" -> {
            val device = device(printer)
            val endpoints = checkNotNull(endpoint(device)) { "No supported raw USB endpoint" }; check(usb.hasPermission(device)) { "Allow USB access" }
            val connection = checkNotNull(usb.openDevice(device)) { "Could not open USB printer" }
            try {
                // Passing true forces the claim even when a kernel driver holds the interface.
                check(connection.claimInterface(endpoints.first, true)) { "Could not claim USB printer" }
                // Writes in chunks of at most 16 KiB, each with a 4-second timeout, under a
                // 25-second overall deadline. For example, 40000 bytes go as 16384, 16384 and 7232
                // when each transfer is fully accepted. A count of zero or less throws.
                ledger.send(job, fingerprint) { val deadline = SystemClock.elapsedRealtime() + 25_000; var offset = 0; while (offset < bytes.size) { check(SystemClock.elapsedRealtime() < deadline) { "Printer write timed out; check output before retry" }; val count = connection.bulkTransfer(endpoints.second, bytes, offset, minOf(16 * 1024, bytes.size - offset), 4000); check(count > 0) { "Printer write interrupted; check output before retry" }; offset += count } }
            } catch (error: Throwable) { runCatching { connection.releaseInterface(endpoints.first) }; connection.close(); throw error }
            // On success the interface is released and any release error is ignored; the catch
            // path above does the same before rethrowing.
            runCatching { connection.releaseInterface(endpoints.first) }; connection.close()
            }
            "network" -> {
                // use closes the socket when the write finishes or fails.
                openSocket(printer.getString("host"), printer.getInt("port")).use { socket ->
                    val stop = timeout.schedule({ runCatching { socket.close() } }, 25, TimeUnit.SECONDS)
                    // The scheduled close makes a blocked write throw after 25 seconds; cancelling
                    // it in finally stops it from firing after a normal return.
                    try { ledger.send(job, fingerprint) { socket.getOutputStream().write(bytes); socket.getOutputStream().flush() } } finally { stop.cancel(false) }
                }
                // A successful print also refreshes the reachability cache.
                checked[id] = SystemClock.elapsedRealtime()
            }
            else -> error("Unsupported printer connection")
        }
    }

    /**
     * shutdownNow drops any pending socket closes; a network print after this cannot schedule its
     * timeout.
     */
    fun close() { timeout.shutdownNow() }
}
