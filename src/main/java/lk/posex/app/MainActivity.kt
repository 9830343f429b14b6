/*
 * Hosts the Capacitor bridge WebView and shows it only when the current AppSite is DESKTOP_TEST;
 * for any other site it hides the WebView and launches that site's activity, re-checking the site
 * when that activity returns. Business-alert intents can switch the saved site, first
 * disconnecting or stopping the old site's Bluetooth printers. A web UI release can be tried by
 * pointing the bridge at its folder; unless confirmWebUi names that version within 45 seconds, the
 * bridge reverts to the active release or the bundled "public" assets. onCreate must pick the
 * server path and register plugins before super.onCreate builds the bridge, and it then installs a
 * WebViewClient that filters local paths and sends non-app navigations to other apps.
 */
package lk.posex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.getcapacitor.BridgeActivity
import com.getcapacitor.BridgeWebViewClient
import com.getcapacitor.ServerPath
import java.lang.ref.WeakReference

class MainActivity : BridgeActivity() {
    /**
     * Set only at the end of onCreate, so onNewIntent ignores intents delivered before setup
     * finishes; onCreate handles the launch intent itself.
     */
    private var initialized = false
    /**
     * Site whose activity is already launched, so openSelectedSite does not launch it twice;
     * cleared when that activity returns a result.
     */
    private var openedWebsite: AppSite? = null
    /**
     * Non-null while a release is on trial; volatile so a read on any thread sees the latest
     * value.
     */
    @Volatile
    private var trialUi: WebUiUpdates.Release? = null
    internal lateinit var webUiUpdates: WebUiUpdates
        private set
    private val main = Handler(Looper.getMainLooper())
    val siteDataReset = SiteBrowsingData.Reset(AppSite.DESKTOP_TEST.url)
    /**
     * When the site activity finishes, the site is read again, so a site changed meanwhile opens
     * its own activity or shows the WebView.
     */
    private val siteActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        openedWebsite = null
        openSelectedSite()
    }

    /**
     * Acts only on alert intents whose "alert_site" extra matches an AppSite name; an unknown name
     * or the site already in use changes nothing.
     */
    private fun selectAlertSite(intent: Intent?) {
        if (intent?.action != AppNotifications.OPEN_BUSINESS_ALERTS) return

        val site = AppSite.entries.firstOrNull {
            it.name == intent.getStringExtra("alert_site")
        } ?: return
        val current = AppSite.current(this)
        if (current == site) return

        // Release the previous site's printers before switching sites.
        if (current == AppSite.DESKTOP_TEST) {
            NativeBluetoothPrinters.get(this).disconnect()
        } else {
            // WEBSITE_TEST stops its own printer service; every other non-desktop site stops
            // WebsiteAppBluetoothPrinterService.
            stopService(Intent(this, if (current == AppSite.WEBSITE_TEST) WebsiteTestBluetoothPrinterService::class.java else WebsiteAppBluetoothPrinterService::class.java))
        }
        AppSite.save(this, site)
    }

    private fun openSelectedSite() {
        if (isFinishing || isDestroyed) return
        val site = AppSite.current(this)
        val activity = if (site == AppSite.DESKTOP_TEST) null else WebsiteActivity.activityFor(site)
        // The WebView is kept invisible while another site's activity covers it.
        bridge?.webView?.visibility = if (activity == null) View.VISIBLE else View.INVISIBLE
        if (activity != null && openedWebsite != site) {
            openedWebsite = site
            siteActivity.launch(Intent(this, activity))
        }
    }

    internal fun openAppSettings(theme: String, accent: String?) {
        startActivity(Intent(this, AppSettingsActivity::class.java)
            .putExtra("theme", theme)
            .putExtra("accent", accent))
    }

    internal fun uiUpdateInProgress() = trialUi != null

    internal fun refreshUsbPrinters() {
        (bridge?.getPlugin("PosexDevice")?.instance as? PosexDevicePlugin)?.usbPrintersChanged()
    }

    internal fun clearDesktopData(done: (Result<Unit>) -> Unit) {
        // Browsing data is not cleared while a trial release is loaded.
        if (uiUpdateInProgress()) {
            done(Result.failure(IllegalStateException("Wait for the UI update to finish.")))
            return
        }
        siteDataReset.clear(bridge.webView, done)
    }

    /**
     * Example: a trial of "v2" starts at t=0; confirmWebUi("v2") at t=10s makes it active and
     * drops the timer, otherwise at t=45s the bridge is pointed back at the active release.
     */
    internal fun tryWebUi(release: WebUiUpdates.Release) {
        trialUi = release
        bridge.setServerBasePath(release.folder.absolutePath)
        main.postDelayed({
            // A newer trial or a confirmation has replaced this one, so this timer must not revert
            // it.
            if (trialUi != release) return@postDelayed
            trialUi = null
            val active = webUiUpdates.activeRelease()
            if (active == null) bridge.setServerAssetPath("public") else bridge.setServerBasePath(active.folder.absolutePath)
        }, 45_000L)
    }

    internal fun confirmWebUi(version: String) {
        // Ignored unless a trial is running and its version matches.
        val release = trialUi?.takeIf { it.version == version } ?: return
        webUiUpdates.markActive(release)
        trialUi = null
        // The null token drops every pending callback on this handler, including the revert timer.
        main.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        AppNotifications.appOpened(applicationContext)
        if (Settings(this).enabled && !GatewayService.running) GatewayRuntime.resume(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        selectAlertSite(intent)
        webUiUpdates = WebUiUpdates(this)
        // The bridge is built in super.onCreate, so the release path must be set on the builder
        // first.
        webUiUpdates.activeRelease()?.let { active ->
            bridgeBuilder.setServerPath(ServerPath(ServerPath.PathType.BASE_PATH, active.folder.absolutePath))
        }
        registerPlugin(PosexDevicePlugin::class.java)
        registerPlugin(PosexWebUiPlugin::class.java)
        super.onCreate(savedInstanceState)
        val bridge = bridge ?: return
        current = WeakReference(this)
        bridge.webView.rootView.setBackgroundColor(getColor(R.color.background))
        bridge.webViewClient = object : BridgeWebViewClient(bridge) {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                siteDataReset.pageFinished(view, url)
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Example: "/test/../x" has a ".." segment and gets 404; "/test/app/main.js" is
                // served locally as "/app/main.js"; "/api/orders" returns null and goes to the
                // network. The rejection check runs first, so API paths with dot segments also get
                // 404.
                val requestedPath = request.url.path.orEmpty()
                // Reject backslashes, control characters and dot segments in local paths.
                if (request.url.host == "test.shopapp.example" && (requestedPath.any { it == '\\' || Character.isISOControl(it) } || requestedPath.split('/').any { it == "." || it == ".." })) {
                    return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), null)
                }

                // API and upload requests go to the network.
                if (request.url.host == "test.shopapp.example" && (request.url.path?.startsWith("/api/") == true || request.url.path?.startsWith("/pos/upload") == true)) return null
                if (request.url.host == "test.shopapp.example" && request.url.path?.startsWith("/test/") == true) {
                    val path = requestedPath.removePrefix("/test")
                    // Capacitor's internal "_capacitor_" routes are not reachable through the
                    // /test prefix.
                    if (path.startsWith("/_capacitor_")) {
                        return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), null)
                    }

                    val localUri = request.url.buildUpon().path(path).build()
                    // Delegation keeps every other property of the original request and replaces
                    // only its URL.
                    return super.shouldInterceptRequest(view, object : WebResourceRequest by request {
                        override fun getUrl(): Uri = localUri
                    })
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only top-level navigations are redirected; subframes keep the default handling.
                if (!request.isForMainFrame) return super.shouldOverrideUrlLoading(view, request)
                // App pages stay in the WebView; listed schemes open in another app, and all other
                // main-frame navigations are blocked by returning true.
                if (NativePolicy.appPage(request.url.toString())) return false
                if (request.url.scheme in listOf("https", "http", "tel", "mailto", "sms")) {
                    // runCatching drops the failure when no app can handle the URL.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url).addCategory(Intent.CATEGORY_BROWSABLE)) }
                }
                return true
            }
        }

        bridge.webView.settings.apply {
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            setSupportMultipleWindows(false)
        }

        // Back walks the WebView history first and, at its start, sends the task to the background
        // instead of finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (bridge.webView.canGoBack()) {
                    bridge.webView.goBack()
                    return
                }
                moveTaskToBack(true)
            }
        })
        // Reloads so the page runs under the client and settings installed above.
        bridge.webView.reload()
        initialized = true
        if (savedInstanceState == null) {
            openSelectedSite()
        } else {
            // On restore the site activity is taken as already open, so it is recorded without a
            // new launch.
            val current = AppSite.current(this).takeIf { it != AppSite.DESKTOP_TEST }
            openedWebsite = current
            bridge.webView.visibility = if (current == null) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!initialized) return
        selectAlertSite(intent)
        if (intent.action == AppNotifications.OPEN_BUSINESS_ALERTS || intent.action == Intent.ACTION_MAIN) {
            AppNotifications.appOpened(applicationContext)
        }
        // A staged release is tried only when no trial is running and the staged version exists.
        intent.getStringExtra("ui_release")?.takeIf { !uiUpdateInProgress() }?.let { version ->
            webUiUpdates.stagedRelease(version)?.let(::tryWebUi)
        }
        openSelectedSite()
    }

    override fun onDestroy() {
        // Clears the shared reference only if a newer instance has not already replaced it.
        if (current?.get() === this) current = null
        siteDataReset.dispose()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Weak so the static holder does not keep a destroyed activity alive; set in onCreate and
         * cleared in onDestroy.
         */
        internal var current: WeakReference<MainActivity>? = null
            private set
    }
}
