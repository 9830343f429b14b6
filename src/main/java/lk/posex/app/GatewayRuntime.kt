/*
 * Starts and stops the SMS gateway and answers the readiness checks of its settings screen.
 * Every call reads Settings afresh, so it acts for the backend of the currently selected site.
 */
package lk.posex.app

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager

object GatewayRuntime {
    private fun service(context: Context) = Intent(context, GatewayService::class.java)

    /** Starts the gateway when it is switched on, paired and permitted; else says why not. */
    fun resume(context: Context) {
        val settings = Settings(context)
        if (!settings.enabled) return
        when {
            settings.deviceId.isEmpty() || settings.token().isEmpty() -> settings.status = "Pair this phone first"
            !permitted(context) -> settings.status = "Allow SMS and Phone permissions to send"
            else -> try {
                context.startForegroundService(service(context))
            } catch (error: RuntimeException) {
                // A refused background start (IllegalStateException) or a missing permission
                // (SecurityException) leaves the switch on; the next app open tries again.
                settings.status = "Android did not let the gateway start: ${error.message}"
            }
        }
    }

    fun disable(context: Context) {
        val settings = Settings(context)
        settings.enabled = false
        settings.status = "Gateway off"
        context.stopService(service(context))
    }

    /** The gateway follows the selected site: its origin becomes the server. */
    fun websiteChanged(context: Context) {
        Settings(context).server = AppSite.current(context).origin
        context.stopService(service(context))
        resume(context)
    }

    fun permitted(context: Context) = listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun notificationsAllowed(context: Context) = AppNotifications.allowed(context, GatewayService.CHANNEL)

    fun batteryExempt(context: Context) =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    fun backgroundRestricted(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        context.getSystemService(ActivityManager::class.java).isBackgroundRestricted

    fun dataRestricted(context: Context) = context.getSystemService(ConnectivityManager::class.java)
        .restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
}
