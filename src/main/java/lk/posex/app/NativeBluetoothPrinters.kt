/*
 * Keeps at most one Bluetooth Classic printer link for the app, lists bonded printers and reports
 * each caller's status. withConnection reuses or replaces the single Session, opens an RFCOMM
 * socket through open, and runs the caller's action while holding operationLock, so such
 * operations run one at a time. stateLock guards the session and its fields, and is always taken
 * inside operationLock, never around it. Sessions kept in the background get a watcher thread that
 * reads until the link drops, and a reconnect that retries with a doubling delay. A timer thread
 * bounds blocking connect and write calls by closing the socket when time runs out.
 */
package lk.posex.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class NativeBluetoothPrinters private constructor(private val context: Context) {
    /**
     * Deadline tasks for bounded run on their own thread, so a long blocking read on the
     * maintenance thread cannot hold up a timeout.
     */
    private val timeout = Executors.newSingleThreadScheduledExecutor()
    private val maintenance = Executors.newSingleThreadScheduledExecutor()
    private val operationLock = Any()
    private val stateLock = Any()
    private var session: Session? = null
    /**
     * Incremented for each new Session and handed to BluetoothPrinterService.start and disconnect,
     * so a late disconnect for an older session leaves a newer one alone.
     */
    private var generation = 0L
    /**
     * Called after a connect, a socket clear or a disconnect, always outside stateLock.
     */
    @Volatile var onStatusChanged: (() -> Unit)? = null

    private val adapter: BluetoothAdapter? get() =
        context.getSystemService(BluetoothManager::class.java)?.adapter
    val supported: Boolean get() =
        adapter != null
    /**
     * Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so it counts as granted.
     */
    fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun pairedDevices(): List<BluetoothDevice> {
        if (!hasPermission()) throw IllegalStateException("Allow Nearby devices for PosEx in Android Settings.")
        val current = adapter ?: throw IllegalStateException("This Android device does not support Bluetooth.")
        if (!current.isEnabled) throw IllegalStateException("Turn on Bluetooth in Android Settings.")
        // Only LE-only devices are dropped, so classic, dual-mode and unknown-type bonds stay in
        // the list.
        return current.bondedDevices.filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
    }

    fun list(): JSONArray = JSONArray().apply {
        // A null or blank name falls back to a generic label, and entries are sorted by name
        // without regard to case.
        pairedDevices().map { JSONObject().put("device", it.address).put("name", it.name?.ifBlank { null } ?: "Bluetooth device") }
            .sortedBy { it.getString("name").lowercase(Locale.ROOT) }
            .forEach { put(it) }
    }

    private fun pairedDevice(address: String): BluetoothDevice {
        val target = NativePolicy.bluetoothPrinterAddress(address)
        return pairedDevices().firstOrNull { it.address == target }
            ?: throw IllegalStateException("Pair this Bluetooth Classic printer in Android Settings first.")
    }
    fun pairedAddress(value: String): String = pairedDevice(value).address

    /**
     * A session matching scope and id reports connected or connecting whatever its address.
     * Otherwise "available" means the address is bonded. Any failure in pairedDevice, including
     * missing permission or Bluetooth being off, gives "not_connected".
     */
    fun status(scope: String, id: String, address: String): String {
        if (!hasPermission()) return "permission_required"
        synchronized(stateLock) {
            val current = session
            if (current?.scope == scope && current.id == id)
                return if (current.connected && current.socket?.isConnected == true) "connected" else "connecting"
        }
        return if (runCatching { pairedDevice(address) }.isSuccess) "available" else "not_connected"
    }

    private fun open(current: Session, device: BluetoothDevice): BluetoothSocket {
        val socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE)
        try {
            synchronized(stateLock) {
                // The socket is stored before connect so that disconnect or clearSocket can close
                // it and abort a pending connect. The session is checked again afterwards because
                // it may have been replaced during the connect.
                if (session != current) throw IllegalStateException("Bluetooth printer disconnected")
                current.socket = socket
            }
            bounded(socket, 12, "Could not connect to the paired printer. Check its power and Bluetooth Classic (SPP) support.") { socket.connect() }
            synchronized(stateLock) {
                if (session != current) throw IllegalStateException("Bluetooth printer disconnected")
                current.connected = true
                // Only background sessions get a watcher, which occupies the maintenance thread
                // until the link drops.
                if (current.keepInBackground) maintenance.execute { watchConnection(current, socket) }
            }
            onStatusChanged?.invoke()
            return socket
        } catch (error: Exception) {
            clearSocket(current, socket)
            throw error
        }
    }

    fun withConnection(
        site: AppSite,
        scope: String,
        id: String,
        address: String,
        requireBackground: Boolean = false,
        action: (BluetoothSocket) -> Unit,
    ): Unit = synchronized(operationLock) {
        if (!hasPermission()) throw IllegalStateException("Allow Nearby devices for PosEx in Android Settings.")
        var created = false
        var previous: BluetoothSocket? = null
        val current = synchronized(stateLock) {
            val existing = session
            // A session is reused only when scope, id and address all match. Otherwise its pending
            // reconnect is cancelled and its socket is closed after stateLock is released.
            if (existing?.scope == scope && existing.id == id && existing.address == address) existing else {
                existing?.reconnect?.cancel(false)
                previous = existing?.socket
                Session(++generation, scope, id, address).also {
                    created = true
                    session = it
                    it.keepInBackground = BluetoothPrinterService.start(context, site, it.generation)
                }
            }
        }
        previous?.let { runCatching { it.close() } }
        // This also rejects a reused session that never got background service, and it discards
        // that session.
        if (requireBackground && !current.keepInBackground) {
            disconnect(generation = current.generation)
            throw IllegalStateException("Open PosEx and tap Connect again to keep the printer ready in the background.")
        }
        // A live socket is reused. A stale one is cleared before a fresh open.
        val socket = synchronized(stateLock) {
            current.socket?.takeIf { current.connected && it.isConnected }
        } ?: try {
            synchronized(stateLock) { current.socket }?.let { clearSocket(current, it) }
            open(current, pairedDevice(address))
        } catch (error: Exception) {
            // A session created by this call is dropped on failure. An existing one gets a retry,
            // which happens only if it is kept in the background.
            if (created) disconnect(generation = current.generation) else scheduleReconnect(current)
            throw error
        }
        try {
            // disconnect does not take operationLock, so the session may have ended between open
            // and this check.
            if (synchronized(stateLock) { session != current || current.socket != socket })
                throw IllegalStateException("Bluetooth printer disconnected")
            action(socket)
        } catch (error: Exception) {
            if (clearSocket(current, socket)) scheduleReconnect(current)
            throw error
        } finally {
            // Foreground-only sessions are closed after every action, so each call connects again.
            if (!current.keepInBackground) disconnect(generation = current.generation)
        }
    }

    private fun clearSocket(current: Session, socket: BluetoothSocket): Boolean {
        val changed = synchronized(stateLock) {
            // The identity check returns true only for the socket that is still current. The
            // socket is closed either way, and listeners are told only when something changed.
            if (session != current || current.socket !== socket) return@synchronized false
            current.socket = null
            current.connected = false
            true
        }
        runCatching { socket.close() }
        if (changed) onStatusChanged?.invoke()
        return changed
    }

    // Blocks reading until the printer link drops, then tries to reconnect.
    private fun watchConnection(current: Session, socket: BluetoothSocket) {
        try {
            val stream = socket.inputStream
            val buffer = ByteArray(256)
            // Incoming bytes are discarded. The loop ends on end of stream (-1) or an IOException.
            while (stream.read(buffer) >= 0) Unit
        } catch (_: IOException) {
            // A read failure means the link is gone; handled below.
        } finally {
            if (clearSocket(current, socket)) scheduleReconnect(current)
        }
    }

    private fun scheduleReconnect(current: Session, delaySeconds: Long = 3) {
        synchronized(stateLock) {
            // Retries happen only for the current background session while it has no socket and no
            // pending retry, so repeated calls collapse into one. The delays run 3, 6, 12, 24, 48,
            // then 60 seconds.
            if (session !== current || !current.keepInBackground || current.socket != null || current.reconnect != null) return
            current.reconnect = maintenance.schedule({
                synchronized(operationLock) {
                    val stale = synchronized(stateLock) {
                        current.reconnect = null
                        // A retry is stale if the session was replaced or withConnection has
                        // already reopened the socket.
                        session !== current || current.socket != null
                    }
                    if (!stale) {
                        try {
                            open(current, pairedDevice(current.address))
                        } catch (_: Exception) {
                            scheduleReconnect(current, (delaySeconds * 2).coerceAtMost(60))
                        }
                    }
                }
            }, delaySeconds, TimeUnit.SECONDS)
        }
    }

    fun hasBackgroundSession(): Boolean =
        synchronized(stateLock) { session?.keepInBackground == true }

    fun disconnect(scope: String? = null, id: String? = null, generation: Long? = null) {
        val previous = synchronized(stateLock) {
            val current = session ?: return
            // Each non-null argument must match the session. With all three null, any session is
            // ended. If nothing matches, there is no close, no notification and no service stop.
            if (scope != null && current.scope != scope || id != null && current.id != id || generation != null && current.generation != generation) return
            session = null
            current.reconnect?.cancel(false)
            current.socket
        }
        previous?.let { runCatching { it.close() } }
        onStatusChanged?.invoke()
        BluetoothPrinterService.stopIfIdleAsync()
    }

    /**
     * A write is allowed 25 seconds before the socket is closed and the write fails.
     */
    fun write(socket: BluetoothSocket, bytes: ByteArray) = bounded(socket, 25, "Bluetooth print was interrupted. Check the printer before retrying.") {
        socket.outputStream.write(bytes)
        socket.outputStream.flush()
    }

    // Runs a blocking socket action, closing the socket if it takes longer than the given seconds.
    private fun bounded(socket: BluetoothSocket, seconds: Long, failure: String, action: () -> Unit) {
        // The timer and the action race to set done. If the timer wins, it closes the socket, and
        // the action then fails with the given message even if it returned normally. Every
        // IOException is rethrown wrapped in that message.
        val done = AtomicBoolean(false)
        val deadline = timeout.schedule({
            if (done.compareAndSet(false, true)) runCatching { socket.close() }
        }, seconds, TimeUnit.SECONDS)
        try {
            action()
            if (!done.compareAndSet(false, true)) throw IOException(failure)
        } catch (error: IOException) {
            throw IOException(failure, error)
        } finally {
            done.set(true)
            deadline.cancel(false)
        }
    }

    private class Session(
        val generation: Long,
        val scope: String,
        val id: String,
        val address: String,
    ) {
        var socket: BluetoothSocket? = null
        var connected = false
        var keepInBackground = false
        var reconnect: ScheduledFuture<*>? = null
    }

    companion object {
        private val SERIAL_PORT_PROFILE: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        private var instance: NativeBluetoothPrinters? = null

        /**
         * The singleton keeps only the application context, so an Activity passed in is not
         * retained.
         */
        @Synchronized fun get(context: Context): NativeBluetoothPrinters =
            instance ?: NativeBluetoothPrinters(context.applicationContext).also { instance = it }
    }
}
