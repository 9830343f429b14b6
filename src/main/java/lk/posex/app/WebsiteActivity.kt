/*
 * Hosts one site inside a WebView, with one activity subclass per site. onCreate first gives the
 * process a per-site WebView data directory. If that cannot be done, it shows a notice screen with
 * a settings button. Otherwise it builds the WebView. It wires in a Capacitor bridge when
 * WebsiteDeviceBridge reports support, or a plain client when it does not, and then restores or
 * loads the start page. The clientsʼ callbacks funnel into route, recoverBridgePage and
 * finishSiteNavigation, which share the clearStartupHistory flag. A launch carrying
 * CLEAR_SITE_DATA skips the WebView and clears browsing data, reusing a live activity of the same
 * site through the static weak `current`.
 */
package lk.posex.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.ProcessGlobalConfig
import androidx.webkit.WebViewFeature
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient
import com.getcapacitor.BridgeWebViewClient
import com.getcapacitor.CapConfig
import java.lang.ref.WeakReference

/**
 * Subclasses only supply `site`; activityFor maps each AppSite to its subclass.
 */
abstract class WebsiteActivity : AppCompatActivity() {
    internal abstract val site: AppSite

    private var nativeBridge: Bridge? = null
    /**
     * Set whenever a fresh page is loaded instead of a restored one. finishSiteNavigation consumes
     * it so Back cannot step to entries from before that load.
     */
    private var clearStartupHistory = false
    /**
     * Lazy so the abstract `site`, which the subclass provides, is not read during this class's
     * construction.
     */
    private val siteDataReset: SiteBrowsingData.Reset by lazy { SiteBrowsingData.Reset(site.url) }
    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. RESULT_OK disconnects printers, passes OK to the caller and closes this activity;
     * other result codes are ignored apart from the reload below.
     */
    private val settingsPage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        when (it.resultCode) {
            RESULT_OK -> {
                NativeBluetoothPrinters.get(this).disconnect()
                setResult(RESULT_OK)
                finish()
            }
            // Settings asked for the site to be reloaded.
            RESULT_FIRST_USER -> {
                // The settings page can be opened from the notice screen, where no WebView exists.
                if (::browser.isInitialized) browser.reload()
            }
        }
    }

    /**
     * Assigned only on the configured-storage, non-clearing path of onCreate, hence the
     * isInitialized checks elsewhere.
     */
    internal lateinit var browser: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any WebView exists, because the data directory
        // suffix must be set before WebView is first used in the process. On failure, a clear-data
        // request is answered with RESULT_CANCELED and an error message.
        if (!configureStorage()) {
            super.onCreate(savedInstanceState)
            installBackHandling()
            if (intent.getBooleanExtra(CLEAR_SITE_DATA, false)) {
                setResult(RESULT_CANCELED, Intent().putExtra("error", "Update Android System WebView to clear this site's data."))
                finish()
                return
            }
            val app = AppSettingsLayout(this)
            // The title action hides the task instead of finishing the activity.
            app.title("PosEx") { moveTaskToBack(true) }
            app.text(
                app.card(site.address),
                "Update Android System WebView to open this site with separate offline storage.",
            )
            app.button(app.content, "App Settings") { openSettings() }
            setContentView(app.root)
            return
        }
        super.onCreate(savedInstanceState)
        installBackHandling()
        // Clearing shows only a progress card; no WebView is created on this path.
        if (intent.getBooleanExtra(CLEAR_SITE_DATA, false)) {
            clearSiteData()
            return
        }
        val native = WebsiteDeviceBridge.supported()
        // The layout applies system insets itself only when no bridge is used.
        val app = AppSettingsLayout(this, false, applySystemInsets = !native)
        // Gets Capacitor's webview id, and is placed in the content view before the bridge is
        // built below.
        browser = WebsiteWebView(this).apply { id = com.getcapacitor.android.R.id.webview }
        // Height 0 with weight 1 lets the WebView fill whatever space the notice text and button
        // added in the fallback branch leave.
        app.content.addView(
            browser,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        // Weak, so this static reference never keeps a destroyed activity alive; a later
        // clear-data launch for the same site can reuse this WebView.
        current = WeakReference(this)
        setContentView(app.root)
        if (native) {
            val bridge = Bridge.Builder(this)
                .setConfig(
                    CapConfig.Builder(this)
                        .setStartPath(WebsiteNavigation.BRIDGE_START_PATH)
                        .setResolveServiceWorkerRequests(false)
                        .setLoggingEnabled(false)
                        .setWebContentsDebuggingEnabled(false)
                        .create(),
                )
                .addPlugin(PosexDevicePlugin::class.java)
                .create()
            nativeBridge = bridge
            WebsiteDeviceBridge.install(site, bridge)
            browser.webChromeClient = object : BridgeWebChromeClient(bridge) {}
            browser.webViewClient = object : BridgeWebViewClient(bridge) {
                // route decides first; the bridge client only sees requests route lets through.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = route(request) || super.shouldOverrideUrlLoading(view, request)

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    // Bridge start-page loads skip the bridge's own page-start handling.
                    if (recoverBridgePage(view, url)) return
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    finishSiteNavigation(view, url)
                }
            }
        } else {
            app.text(
                app.content,
                "Update Android System WebView to use Android features on this site.",
                topMargin = true,
            )
            app.button(app.content, "App Settings") { openSettings() }
            browser.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean = route(request)

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    if (recoverBridgePage(view, url)) return
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    finishSiteNavigation(view, url)
                }
            }
        }
        browser.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            @Suppress("SetJavaScriptEnabled")
            setSupportMultipleWindows(false)
        }
        // restoreState returns null when the bundle holds no saved WebView state, which makes
        // restoredUrl and history null or empty.
        val restored = savedInstanceState?.let(browser::restoreState)
        val restoredUrl = restored?.currentItem?.url
        // Null history URLs become empty strings so WebsiteNavigation gets a full list, one entry
        // per index.
        val history = restored?.let { history ->
            (0 until history.size).map { history.getItemAtIndex(it).url.orEmpty() }
        }.orEmpty()
        val target = WebsiteNavigation.restoredPage(site, restoredUrl, history)
        // The restored page is kept only when it matches the target. For example, if restoredPage
        // picks a different URL, the restored load is stopped and the target is loaded with
        // startup history clearing armed.
        if (restored != null && target.url == restoredUrl) {
            if (!target.keepHistory) browser.clearHistory()
        } else {
            browser.stopLoading()
            clearStartupHistory = true
            browser.loadUrl(target.url)
        }
    }

    /**
     * Both clients call this after every page finish. History is cleared only once, on the first
     * site-allowed page after a fresh load, so later navigations keep their back entries.
     */
    internal fun finishSiteNavigation(view: WebView, address: String) {
        if (clearStartupHistory && site.allows(address)) {
            clearStartupHistory = false
            view.clearHistory()
        }
        siteDataReset.pageFinished(view, address)
    }

    // Returns true when the page is the native bridge start page; reloads the site if the view is stuck on it.
    internal fun recoverBridgePage(view: WebView, failedAddress: String): Boolean {
        if (!WebsiteNavigation.isBridgeUrl(failedAddress)) return false
        if (WebsiteNavigation.isBridgeUrl(view.url.orEmpty())) {
            view.stopLoading()
            clearStartupHistory = true
            view.loadUrl(site.url)
        }
        return true
    }

    private fun installBackHandling() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Falls back to moving the task back rather than finishing, so the page stays
                    // alive.
                    if (::browser.isInitialized && browser.canGoBack()) browser.goBack()
                    else moveTaskToBack(true)
                }
            },
        )
    }

    // Keeps main-frame navigation inside the site; other supported schemes open externally.
    internal fun route(request: WebResourceRequest): Boolean {
        // Main-frame bridge URLs are cancelled; subframe requests are left to the WebView.
        if (request.isForMainFrame && WebsiteNavigation.isBridgeUrl(request.url.toString())) return true
        if (request.isForMainFrame && !site.allows(request.url.toString())) {
            // Off-site pages open externally only for these schemes; others are silently dropped,
            // and a missing handler is swallowed by runCatching.
            if (request.url.scheme in listOf("https", "tel", "mailto", "sms")) {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            }
            return true
        }
        return false
    }

    // Gives each site its own WebView data directory; returns false when the WebView cannot do so.
    private fun configureStorage(): Boolean {
        // storageConfigured is process-wide, so once the suffix is set, later activities in the
        // process skip this.
        if (storageConfigured) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WebView.setDataDirectorySuffix(site.storageSuffix)
        } else if (
            WebViewFeature.isStartupFeatureSupported(
                this,
                WebViewFeature.STARTUP_FEATURE_SET_DATA_DIRECTORY_SUFFIX,
            )
        ) {
            ProcessGlobalConfig.apply(
                ProcessGlobalConfig().setDataDirectorySuffix(this, site.storageSuffix),
            )
        } else {
            return false
        }
        storageConfigured = true
        return true
    }

    private fun clearSiteData() {
        val app = AppSettingsLayout(this)
        app.text(app.card(site.address), "Clearing site data…")
        setContentView(app.root)
        // Reports success or the failure message to the caller, then closes this activity.
        val finish = { result: Result<Unit> ->
            if (result.isSuccess) setResult(RESULT_OK)
            else setResult(RESULT_CANCELED, Intent().putExtra("error", result.exceptionOrNull()?.message))
            this@WebsiteActivity.finish()
        }
        // Reuses a live activity only if it shows the same site and its WebView is still usable.
        val activity = current
            ?.get()
            ?.takeIf { it.site == site && it.hasBrowser() }
        NativeBluetoothPrinters.get(this).disconnect()
        BusinessAlerts(applicationContext, site).disable()
        // Without a live WebView, clearing goes through SiteBrowsingData directly; an exception
        // thrown synchronously there is reported as a failure.
        if (activity != null) activity.siteDataReset.clear(activity.browser, finish)
        else runCatching { SiteBrowsingData.clear { finish(Result.success(Unit)) } }
            .onFailure { finish(Result.failure(it)) }
    }

    /**
     * isDestroyed guards against reusing a WebView after its activity has been torn down.
     */
    private fun hasBrowser(): Boolean = ::browser.isInitialized && !isDestroyed

    internal fun openSettings(theme: String = "", accent: String? = null) {
        settingsPage.launch(
            Intent(this, AppSettingsActivity::class.java)
                .putExtra("website", site.name)
                .putExtra("theme", theme)
                .putExtra("accent", accent),
        )
    }

    override fun onStart() {
        super.onStart()
        nativeBridge?.onStart()
    }

    override fun onRestart() {
        super.onRestart()
        nativeBridge?.onRestart()
    }

    override fun onResume() {
        super.onResume()
        // Clear-data launches are not counted as the app being opened.
        if (!intent.getBooleanExtra(CLEAR_SITE_DATA, false)) {
            AppNotifications.appOpened(applicationContext)
        }
        nativeBridge?.onResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the CLEAR_SITE_DATA check in onResume sees the newest
        // launch.
        setIntent(intent)
        nativeBridge?.onNewIntent(intent)
        if (
            intent.action == Intent.ACTION_MAIN ||
            intent.action == AppNotifications.OPEN_BUSINESS_ALERTS
        ) {
            AppNotifications.appOpened(applicationContext)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        nativeBridge?.onConfigurationChanged(newConfig)
    }

    override fun onPause() {
        // Bridge teardown callbacks run before super, the reverse of the start callbacks.
        nativeBridge?.onPause()
        super.onPause()
    }

    override fun onStop() {
        nativeBridge?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the WebView back/forward list that onCreate restores through restoreState.
        if (::browser.isInitialized) browser.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Cleared only if it still points here, since a newer activity may have replaced it.
        if (current?.get() === this) current = null
        nativeBridge?.onDestroy()
        if (::browser.isInitialized) {
            siteDataReset.dispose()
            (browser.parent as? ViewGroup)?.removeView(browser)
            browser.destroy()
        }
        super.onDestroy()
    }

    internal companion object {
        const val CLEAR_SITE_DATA = "clear_site_data"
        private var storageConfigured = false
        private var current: WeakReference<WebsiteActivity>? = null

        internal fun activityFor(site: AppSite): Class<out WebsiteActivity> =
            when (site) {
                AppSite.WEBSITE_TEST -> WebsiteTestActivity::class.java
                AppSite.WEBSITE_APP -> WebsiteAppActivity::class.java
                // Throws IllegalStateException, so callers must never pass DESKTOP_TEST.
                AppSite.DESKTOP_TEST -> error("Desktop test uses the main WebView.")
            }
    }
}
