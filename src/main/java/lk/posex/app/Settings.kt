/*
 * The SMS gateway's saved state in private preferences. The server is read once per object, so
 * one Settings always speaks for one backend; pairing, switch, status and SIM are kept per backend
 * under its backendKey, so changing the site never mixes two backends' devices.
 */
package lk.posex.app

import android.content.Context
import android.content.SharedPreferences

class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("sms-gateway", Context.MODE_PRIVATE)

    var server: String = prefs.getBoolean(APPLIED, false).let { applied ->
        Policy.preferredServer(prefs.getString(SERVER, null), applied).also {
            // Saved once with the flag, so a loopback server saved later is kept.
            if (!applied) save { putString(SERVER, it).putBoolean(APPLIED, true) }
        }
    }
        set(value) {
            val origin = Policy.server(value)
            save { putString(SERVER, origin) }
            field = origin
        }

    val backendKey: String
        get() = Policy.backendKey(server)

    var enabled: Boolean
        get() = prefs.getBoolean(key("enabled"), false)
        set(value) = save { putBoolean(key("enabled"), value) }

    // Only shown to the user, so it need not wait for the disk.
    var status: String
        get() = string("status")
        set(value) = prefs.edit().putString(key("status"), value).apply()

    val deviceId: String
        get() = string("device_id")

    /** "business / branch" of the paired device. */
    val label: String
        get() = string("label")

    /** Subscription id of the sending SIM; -1 when none was chosen. */
    var sim: Int
        get() = prefs.getInt(key("sim"), -1)
        set(value) = save { putInt(key("sim"), value) }

    var simLabel: String
        get() = string("sim_label")
        set(value) = save { putString(key("sim_label"), value) }

    fun token(): String = string("token")

    fun pair(token: String, deviceId: String, label: String, timezone: String) = save {
        putString(key("token"), token)
        putString(key("device_id"), deviceId)
        putString(key("label"), label)
        putString(key("timezone"), timezone)
    }

    fun unpair() = save {
        listOf("token", "device_id", "label", "timezone", "enabled", "sim", "sim_label").forEach { remove(key(it)) }
    }

    private fun key(name: String) = "$backendKey:$name"

    private fun string(name: String): String = prefs.getString(key(name), null).orEmpty()

    /** Commits, because the service, the boot receiver and the screen read these right after. */
    private fun save(change: SharedPreferences.Editor.() -> Unit) =
        check(prefs.edit().apply(change).commit()) { "Could not save the gateway settings." }

    private companion object {
        const val SERVER = "server"
        const val APPLIED = "public_default_applied"
    }
}
