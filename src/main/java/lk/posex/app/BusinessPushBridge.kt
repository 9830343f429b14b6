package lk.posex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle

/** Joins the push distributor to BusinessAlerts: token requests out, tokens and pushes in. */
object BusinessPushBridge {
    const val PERMISSION = "lk.posex.app.permission.PUSH"
    const val REGISTER = "lk.posex.app.push.REGISTER"

    fun handle(alerts: BusinessAlerts, method: String, arg: String?, extras: Bundle?) {
        when (method) {
            "token" -> arg?.let(alerts::pushTokenChanged)
            "message" -> alerts.receivePush(
                extras?.keySet().orEmpty().mapNotNull { key -> extras?.getString(key)?.let { key to it } }.toMap(),
            )
        }
    }

    /** Asks the distributor for a token; only apps holding the signature permission receive it. */
    fun prepare(context: Context, site: AppSite) {
        val authority = if (site == AppSite.DESKTOP_TEST) "${context.packageName}.push" else "${context.packageName}.push.${site.storageSuffix}"
        context.sendBroadcast(Intent(REGISTER).putExtra("site", site.name).putExtra("authority", authority), PERMISSION)
    }
}
