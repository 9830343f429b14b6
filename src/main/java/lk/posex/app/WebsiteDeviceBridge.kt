/*
 * Exposes an allow-listed set of PosexDevice Capacitor plugin methods to a remote website running
 * in the Capacitor WebView. install registers an "androidBridge" web message listener limited to
 * the site's origin: it parses each request, checks frame, origin, current URL, size, callback id
 * and method, then hands a WebsiteCall to the plugin, whose answers return through the reply proxy
 * on the main thread. install also injects a document-start script that sets up Capacitor's JS
 * globals, a PosexDevice proxy and an App Settings button on the site's start path. install does
 * not check supported() itself, and calling it again replaces the earlier listener and script.
 */
package lk.posex.app

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.Bridge
import com.getcapacitor.JSExport
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.WeakHashMap

object WebsiteDeviceBridge {
    /**
     * Plugin id that requests must name and replies echo back; it is the only plugin the injected
     * script exposes.
     */
    private const val PLUGIN = "PosexDevice"
    /**
     * Allow-list used twice: it filters which plugin methods are advertised to the page, and
     * allowsMethod checks incoming calls against it.
     */
    private val methods = setOf(
        "getInfo", "openAppSettings", "listUsbDevices", "listBluetoothPrinters",
        "openBluetoothSettings", "listPrinters", "addPrinter", "removePrinter",
        "connectPrinter", "disconnectBluetoothPrinter",
        "openBluetoothPrinterNotificationSettings", "printRaw",
        "printHtml", "addListener", "removeListener", "openSmsSettings",
        "openWhatsApp", "saveFile", "shareFile", "downloadApk",
        "openNotificationSettings", "businessAlertsStatus",
        "renewBusinessAlerts", "enableBusinessAlerts", "disableBusinessAlerts",
        "refreshBusinessAlerts",
    )
    /**
     * Only these event names may be passed to addListener or removeListener.
     */
    private val events = setOf("deviceResume", "usbPrintersChanged", "printerStatusChanged")
    /**
     * callbackId must be 1 to 20 ASCII digits, so "42" passes while "" or "4a" fails.
     */
    private val callbackPattern = Regex("[0-9]{1,20}")
    /**
     * The document-start script installed on each WebView, removed when install runs again.
     */
    private val scripts = WeakHashMap<WebView, ScriptHandler>()

    /**
     * Both features are required because install uses the web message listener and the
     * document-start script.
     */
    fun supported() = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

    @SuppressLint("RequiresFeature")
    fun install(site: AppSite, bridge: Bridge) {
        val webView = bridge.webView
        val allowedOrigin = setOf(site.origin)
        val plugin = bridge.getPlugin(PLUGIN)
        // Replies are posted through this main-looper handler, so postMessage runs on the main
        // thread whichever thread the plugin answers on.
        val main = Handler(Looper.getMainLooper())
        // Removing any earlier listener and script first lets install run again on the same WebView.
        WebViewCompat.removeWebMessageListener(webView, "androidBridge")
        scripts.remove(webView)?.remove()
        // The delegated listener owns the isolated bridge; keep the legacy
        // unconditional interface unavailable.
        @Suppress("DEPRECATION")
        webView.removeJavascriptInterface("androidBridge")
        WebViewCompat.addWebMessageListener(
            webView, "androidBridge", allowedOrigin,
        ) { _, message, source, isMain, reply ->
            val data = message.data ?: return@addWebMessageListener
            // This check runs on top of the allowedOrigin filter. The message must come from the
            // main frame, and its source with trailing slashes trimmed must equal site.origin. The
            // WebView's current URL must still be allowed by the site, and the payload may be at
            // most 89,482,581 characters. If any check fails, the message is dropped without a
            // reply, so the page's promise never settles.
            if (!isMain || source.toString().trimEnd('/') != site.origin ||
                !site.allows(webView.url.orEmpty()) || data.length > 89_482_581
            ) return@addWebMessageListener
            // Text that is not valid JSON is dropped silently.
            val request = runCatching { JSObject(data) }.getOrNull()
                ?: return@addWebMessageListener
            val callbackId = request.optString("callbackId")
            val method = request.optString("methodName")
            // Without a valid callbackId no reply could be routed, so the request is dropped.
            if (!callbackPattern.matches(callbackId)) return@addWebMessageListener
            val options = request.getJSObject("options") ?: JSObject()
            // The call is built before the allow check, so that rejections reach the page through
            // the same reply path as results.
            val call = WebsiteCall(
                bridge, main, reply, callbackId, method, options,
            )
            // For example, "addListener" with eventName "deviceResume" is forwarded, but with
            // eventName "foo", or with another pluginId, the page gets an UNAVAILABLE rejection.
            if (request.optString("pluginId") == PLUGIN &&
                allowsMethod(method, options.optString("eventName"))
            ) bridge.callPluginMethod(PLUGIN, method, call) else call.reject(
                "This native method is unavailable for the selected website.",
                "UNAVAILABLE",
            )
        }
        // Only methods that both exist on the plugin and appear in the allow-list are advertised.
        val headers = plugin.methods.filter { it.name in methods }
        // Each header becomes a JS literal with a name and return type; the script turns only
        // those with rtype 'promise' into functions.
        val methodHeaders = headers.joinToString(",") {
            "{name:'${it.name}',rtype:'${it.returnType}'}"
        }
        // The script exits unless it runs in the top frame with androidBridge present and the
        // decoded path has no backslash, control character or dot segment. The path must also
        // equal startPath minus its last character or start with startPath; with "/app/", both
        // "/app" and "/app/x" pass. The script then loads Capacitor's global and bridge JS,
        // replaces PluginHeaders, and routes every method and addListener through the native
        // promise bridge.
        val script = """
            (() => {
                let path;
                try { path = decodeURIComponent(location.pathname); } catch (_) { return; }
                if (window !== window.top || !window.androidBridge || path.includes('\\') ||
                    /[\x00-\x1f\x7f]/.test(path) || path.split('/').some(p => p === '.' || p === '..') ||
                    (path !== '${site.startPath.dropLast(1)}' && !path.startsWith('${site.startPath}'))) return;
                // Use the same safe-area CSS as bundled Android screens. The native
                // SystemBars plugin supplies insets; the website owns its appearance.
                const applyAndroidViewport = () => document.documentElement.classList.add('posex-android-bundle');
                if (document.documentElement) applyAndroidViewport();
                else document.addEventListener('DOMContentLoaded', applyAndroidViewport, { once: true });
                window.__POSEX_WEBSITE_BRIDGE__ = true;
                window.WEBVIEW_SERVER_URL = '${site.origin}';
                ${JSExport.getGlobalJS(bridge.context, false, false)}
                ${JSExport.getBridgeJS(bridge.context)}
                window.Capacitor.PluginHeaders = [{name:'$PLUGIN',methods:[$methodHeaders]}];
                window.Capacitor.Plugins.$PLUGIN = Object.fromEntries(window.Capacitor.PluginHeaders[0].methods
                    .filter(method => method.rtype === 'promise')
                    .map(method => [method.name, options => window.Capacitor.nativePromise('$PLUGIN', method.name, options)]));
                window.Capacitor.Plugins.$PLUGIN.addListener = (name, listener) =>
                    window.Capacitor.addListener('$PLUGIN', name, listener);
                document.addEventListener('DOMContentLoaded', () => {
                    if (window.__POSEX_NATIVE_SETTINGS_UI__) return;
                    const surface = document.querySelector('.login-quick-actions');
                    if (document.querySelector('[aria-label="App Settings"], .login-app-settings')) return;
                    const settings = document.createElement('button');
                    settings.type = 'button';
                    settings.setAttribute('aria-label', 'App Settings');
                    settings.title = 'App Settings';
                    settings.textContent = '⚙';
                    settings.addEventListener('click', () => {
                        window.Capacitor.Plugins.$PLUGIN.openAppSettings({}).catch(() => {});
                    });
                    if (surface) settings.className = 'login-quick-action';
                    else settings.style.cssText = 'position:fixed;z-index:1000;inset-inline-end:12px;' +
                        'bottom:calc(64px + env(safe-area-inset-bottom, 0px));min-width:44px;min-height:44px;' +
                        'border:1px solid ButtonText;border-radius:50%;background:ButtonFace;color:ButtonText;font-size:22px';
                    (surface || document.body).append(settings);
                }, { once: true });
            })();
        """.trimIndent()
        // Keeping the handler lets the next install remove this script, and the weak key lets the
        // entry go once the WebView is collected.
        scripts[webView] = WebViewCompat.addDocumentStartJavaScript(webView, script, allowedOrigin)
    }

    /**
     * The method must be listed, and for addListener or removeListener the event must be listed
     * too. ("printRaw", "") gives true, while ("removeListener", "x") gives false.
     */
    internal fun allowsMethod(method: String, event: String) = method in methods &&
        (method != "addListener" && method != "removeListener" || event in events)

    /**
     * PluginCall that passes null in place of Capacitor's message handler and overrides every
     * answer path to go through send and the web message reply proxy instead.
     */
    private class WebsiteCall(
        private val bridge: Bridge,
        private val main: Handler,
        private val reply: JavaScriptReplyProxy,
        callbackId: String,
        method: String,
        data: JSObject,
    ) : PluginCall(null, PLUGIN, callbackId, method, data) {
        override fun resolve(data: JSObject?) = send(true, data)

        override fun resolve() = send(true, null)

        // The error object carries the message, code and data; the exception is not sent.
        override fun reject(msg: String, code: String?, ex: Exception?, data: JSObject?) =
            send(false, JSObject().put("message", msg).put("code", code).put("data", data))

        override fun errorCallback(msg: String) = reject(msg)

        // The response echoes the plugin, method and callback id so the page's Capacitor runtime
        // can match it to its pending call, and "save" tells it whether to keep the callback.
        private fun send(success: Boolean, data: JSObject?) {
            val response = JSObject().put("pluginId", pluginId).put("methodName", methodName)
                .put("callbackId", callbackId).put("save", isKeptAlive())
                .put("success", success)
            // A success puts the payload under "data", and a failure puts the error object under
            // "error".
            response.put(if (success) "data" else "error", data)
            // Calls that are not kept alive are released as soon as they answer. Kept-alive calls,
            // such as listeners, stay saved so that they can send again.
            if (!isKeptAlive()) release(bridge)
            // Any failure while posting, for example after the page has gone, is swallowed.
            main.post { runCatching { reply.postMessage(response.toString()) } }
        }
    }
}
