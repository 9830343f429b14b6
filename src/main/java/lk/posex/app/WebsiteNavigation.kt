/*
 * Decides whether a URL points at the local bridge host and which page, and whether its history, a
 * site's WebView restores. The current URL and history are kept only when the site allows them;
 * otherwise it falls back to site.url without history.
 */
package lk.posex.app

import java.net.URI

object WebsiteNavigation {
    const val BRIDGE_START_PATH = "/__posex_native_bridge__"

    /**
     * Any port or path on localhost over http or https matches; unparseable or hostless URLs give
     * false.
     */
    fun isBridgeUrl(url: String) = runCatching {
        val uri = URI(url)
        uri.scheme in setOf("https", "http") &&
            uri.host.equals("localhost", ignoreCase = true)
    }.getOrDefault(false)

    fun restoredPage(site: AppSite, currentUrl: String?, history: List<String>): RestoredPage {
        val allowed = currentUrl != null && site.allows(currentUrl)
        val url = if (allowed) {
            currentUrl!!
        } else {
            site.url
        }
        // An empty history counts as allowed, but one disallowed entry drops it all.
        val keepHistory = allowed &&
            history.all(site::allows)
        return RestoredPage(url, keepHistory)
    }

    data class RestoredPage(val url: String, val keepHistory: Boolean)
}
