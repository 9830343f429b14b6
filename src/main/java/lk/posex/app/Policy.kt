/*
 * Chooses and checks the server origin, then maps it to a backend key, a history file name and an
 * accepted runtime. It also normalizes phone numbers and allows sending only from a null or
 * "prepared" state. Each origin-based helper goes through server, so an unsupported origin throws
 * instead of falling back.
 */
package lk.posex.app

import java.net.URI

object Policy {
    const val DEFAULT_SERVER = "https://test.shopapp.example"
    val LEGACY_LOCAL_SERVERS = setOf(
        "http://127.0.0.1:18100", "http://localhost:18100", "http://10.0.2.2:18100")
    const val MAX_SMS_PARTS = 255

    /**
     * A missing saved server gives DEFAULT_SERVER. So does a saved legacy loopback server before
     * the public default has been applied. Any other saved value is returned as it was, untrimmed.
     */
    fun preferredServer(saved: String?, publicDefaultApplied: Boolean): String =
        if (saved == null || (!publicDefaultApplied && saved.trimEnd('/') in LEGACY_LOCAL_SERVERS))
            DEFAULT_SERVER else saved

    fun server(raw: String): String {
        val normalized = raw.trim().trimEnd('/')
        val uri = URI(normalized)
        require(uri.userInfo == null && uri.query == null && uri.fragment == null &&
            (uri.path.isNullOrEmpty() || uri.path == "/")) {
            "Use a supported server origin without a path."
        }
        val loopback = uri.host in setOf("127.0.0.1", "localhost", "10.0.2.2") && uri.scheme == "http" && uri.port == 18100
        val publicSite = uri.host in setOf("test.shopapp.example", "shopapp.example") && uri.scheme == "https" && uri.port in setOf(-1, 443)
        require(loopback || publicSite) {
            "Choose shopapp.example or test.shopapp.example. Local test connections use port 18100."
        }
        return normalized
    }

    fun backendKey(origin: String): String {
        val host = URI(server(origin)).host
        return if (host == "shopapp.example") "bluehost" else "desktop-test"
    }

    fun acceptsRuntime(origin: String, runtime: String): Boolean =
        runtime == backendKey(origin)

    fun historyFile(origin: String): String =
        if (backendKey(origin) == "bluehost") "send-history-bluehost.db" else "send-history.db"

    fun phone(raw: String): String? {
        var phone = raw.replace(Regex("[^0-9]"), "")
        // A local ten-digit number starting with 0 gets country code 94, e.g. "071 234 5678"
        // becomes "0712345678", then "94712345678", then "+94712345678".
        if (phone.matches(Regex("0[0-9]{9}"))) phone = "94${phone.drop(1)}"
        return if (phone.matches(Regex("[1-9][0-9]{7,14}"))) "+$phone" else null
    }

    fun maySend(localState: String?) = localState == null || localState == "prepared"
}
