package lk.posex.app

import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebResourceRequest
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.TextView
import androidx.webkit.WebStorageCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import lk.posex.backend.StandInBackend
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** The stand-in backend (stubs/), started once for the tests of this JVM; the build made its certificates. */
val backend: StandInBackend by lazy { StandInBackend(File(System.getProperty("stand-in.dir"))).start() }

/** The phone's part: an installed WebView and its service-worker controller. */
fun installWebView() {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "140.0" })
}

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
        }
    }
}

/** An installed WebView that can delete browsing data. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.DELETE_BROWSING_DATA
    }
}

/** Its deletion clears this process's WebView data, then calls back on the main looper. */
@Implements(WebStorageCompat::class)
class ShadowWebStorageCompat {
    companion object {
        @JvmStatic @Implementation
        fun deleteBrowsingData(storage: WebStorage, done: Runnable) {
            storage.deleteAllData()
            CookieManager.getInstance().removeAllCookies(null)
            Handler(Looper.getMainLooper()).post(done)
        }
    }
}

/** Runs the main looper until found() gives something, for up to 10 s. */
fun <T> waitFor(found: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.idleMainLooper()
        found()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The first view under this one that shows exactly the given text. */
fun View.withText(text: String): TextView? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** A main-frame GET the WebView would hand to its client. */
fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A plugin call as the web UI makes it through the bridge; the test waits for its result. */
class RecordingCall(method: String, data: JSObject) : PluginCall(null, "test", "1", method, data) {
    private val done = CountDownLatch(1)
    @Volatile var result: JSObject? = null
    @Volatile var error: String? = null

    override fun resolve(data: JSObject?) { result = data ?: JSObject(); done.countDown() }
    override fun resolve() = resolve(null)
    override fun reject(msg: String, code: String?, ex: Exception?, data: JSObject?) { error = msg; done.countDown() }
    override fun errorCallback(msg: String) = reject(msg)

    /** Runs the main looper until the call settles, so work the plugin posts back to it runs. */
    fun await(seconds: Long = 15): RecordingCall {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            check(System.nanoTime() < end) { "$methodName did not settle" }
            ShadowLooper.idleMainLooper()
        }
        ShadowLooper.idleMainLooper()
        return this
    }
}

fun Bridge.call(plugin: String, method: String, data: JSObject = JSObject()) =
    RecordingCall(method, data).also { callPluginMethod(plugin, method, it) }.await()
