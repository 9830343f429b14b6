/*
 * Enumerates the selectable sites, each an address of a host with an optional path plus a start
 * path, and derives its origin and start URL from them. allows() checks that a URL stays inside
 * the site. The chosen site is stored by enum name in private preferences, and a missing or
 * unknown name resolves to WEBSITE_APP. Saving commits synchronously and tells GatewayRuntime only
 * when the origin actually changes.
 */
package lk.posex.app

import android.content.Context
import android.content.SharedPreferences
import java.net.URI
import java.util.Locale

enum class AppSite(val address: String, val startPath: String) {
    DESKTOP_TEST("test.shopapp.example", "/test/"),
    WEBSITE_TEST("shopapp.example/test", "/test/"),
    WEBSITE_APP("shopapp.example/app", "/app/");

    /**
     * Only the host part of address is kept, so WEBSITE_TEST and WEBSITE_APP share one origin.
     */
    val origin: String
        get() = "https://${address.substringBefore('/')}"

    val url: String
        get() = "$origin$startPath"

    /**
     * Uses the ROOT locale so the suffix does not vary with the device language.
     */
    val storageSuffix: String
        get() = name.lowercase(Locale.ROOT)

    // Accepts only plain https URLs on this site's host that stay below its start path.
    fun allows(url: String): Boolean = runCatching {
        // Any parse failure makes runCatching return false. The start path without its trailing
        // slash, such as /app for /app/, is also accepted.
        val uri = URI(url)
        val path = uri.path.orEmpty()
        uri.scheme == "https" &&
            uri.host == address.substringBefore('/') &&
            uri.port in listOf(-1, 443) &&
            uri.userInfo == null &&
            '\\' !in path &&
            path.none(Char::isISOControl) &&
            path.split('/').none { it == "." || it == ".." } &&
            (path == startPath.dropLast(1) || path.startsWith(startPath))
    }.getOrDefault(false)

    companion object {
        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("app-settings", Context.MODE_PRIVATE)

        internal fun fromSavedSite(name: String?) = entries.firstOrNull { it.name == name } ?: WEBSITE_APP

        fun current(context: Context) = fromSavedSite(preferences(context).getString("site", null))

        fun save(context: Context, site: AppSite) {
            val previous = current(context)
            // commit blocks until written, and a false result throws IllegalStateException through
            // check.
            check(preferences(context).edit().putString("site", site.name).commit()) {
                "Could not save the selected site."
            }
            // Switching between the two WEBSITE entries keeps the same origin, so it does not
            // trigger websiteChanged.
            if (previous.origin != site.origin) GatewayRuntime.websiteChanged(context)
        }
    }
}
