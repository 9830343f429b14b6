/*
 * A foreground service tied to the Bluetooth printer session, with an ongoing notification that
 * has a Disconnect action. start() picks a subclass per site, so each site runs its own service
 * and notification slot, and passes a session generation in the intent. The service records that
 * generation and the latest start id. It stops itself whenever printers reports no background
 * session. The static running reference lets stopIfIdleAsync reach the live instance through the
 * main looper. The Disconnect action and onDestroy both close the printer session, passing the
 * recorded generation where one applies.
 */
package lk.posex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

open class BluetoothPrinterService : Service() {
    /**
     * Created on first use, after the service has a context.
     */
    private val printers by lazy { NativeBluetoothPrinters.get(this) }
    /**
     * Session number from the latest start intent; 0 when the intent or extra is absent.
     */
    private var generation = 0L
    /**
     * stopSelfResult stops only if this is still the newest start id, so a start arriving later
     * keeps the service running.
     */
    private var lastStartId = 0

    companion object {
        const val CHANNEL = "posex_bluetooth_printer"
        private const val ACTION_DISCONNECT = "lk.posex.app.DISCONNECT_BLUETOOTH_PRINTER"
        private const val EXTRA_GENERATION = "printer_session"
        private val main = Handler(Looper.getMainLooper())
        private var running: BluetoothPrinterService? = null

        /**
         * Returns false when the system refuses the start, such as a disallowed background start
         * (IllegalStateException) or a missing permission (SecurityException).
         */
        internal fun start(context: Context, site: AppSite, generation: Long) = try {
            val service = when (site) {
                AppSite.DESKTOP_TEST -> BluetoothPrinterService::class.java
                AppSite.WEBSITE_TEST -> WebsiteTestBluetoothPrinterService::class.java
                AppSite.WEBSITE_APP -> WebsiteAppBluetoothPrinterService::class.java
            }
            context.startForegroundService(
                Intent(context, service).putExtra(EXTRA_GENERATION, generation)
            )
            true
        } catch (_: IllegalStateException) {
            false
        } catch (_: SecurityException) {
            false
        }

        /**
         * Posting keeps both the read of running and stopIfIdle on the main thread, where the
         * lifecycle callbacks also run.
         */
        fun stopIfIdleAsync() {
            main.post { running?.stopIfIdle() }
        }

        /**
         * Runs on every onCreate; creating an existing channel id again does not reset the user's
         * channel settings.
         */
        internal fun createNotificationChannel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Bluetooth printer", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Bluetooth printer connection status"
                    setSound(null, null)
                    enableVibration(false)
                    enableLights(false)
                    setShowBadge(false)
                }
            )
        }
    }

    // Each site variant uses its own notification slot.
    private val notificationId: Int
        get() = when (this) {
            is WebsiteTestBluetoothPrinterService -> 4
            is WebsiteAppBluetoothPrinterService -> 5
            else -> 3
        }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        running = this
        createNotificationChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // The notification's Disconnect action closes the printers without a generation, then
        // stops the service if nothing remains in the background.
        if (intent?.action == ACTION_DISCONNECT) {
            printers.disconnect()
            stopIfIdle()
            return START_NOT_STICKY
        }
        generation = intent?.getLongExtra(EXTRA_GENERATION, 0) ?: 0
        try {
            // From Q on, the connected-device type is declared with startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    notificationId,
                    notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
            } else {
                startForeground(notificationId, notification())
            }
        } catch (error: RuntimeException) {
            // Only these two exceptions count as a refused foreground start. Then this
            // generation's session is closed and this start id stopped, and any other error is
            // rethrown.
            if (error !is SecurityException && error !is IllegalStateException) throw error
            printers.disconnect(generation = generation)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // If no background session exists, the service starts in the foreground and then stops at
        // once.
        stopIfIdle()
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // javaClass targets the same site subclass, so the action reaches the running service.
        val disconnect = PendingIntent.getService(
            this,
            0,
            Intent(this, javaClass).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_posex_notification)
            .setLargeIcon(AppNotifications.appIcon(this))
            .setContentTitle("ShopPoint Bluetooth printer")
            .setContentText("Keeping your printer ready in the background")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setLocalOnly(true)
            .addAction(0, "Disconnect", disconnect)
            .build()
    }

    private fun stopIfIdle() {
        if (!printers.hasBackgroundSession()) stopSelfResult(lastStartId)
    }

    override fun onDestroy() {
        // A newer instance may already have registered itself, so the reference is cleared only if
        // it still points here.
        if (running === this) running = null
        printers.disconnect(generation = generation)
        super.onDestroy()
    }
}
