/*
 * Deletes the WebView's stored browsing data through WebStorageCompat, but only when the installed
 * WebView supports it. Reset runs a clear on a live WebView in steps: it loads about:blank, waits
 * for the host to report that page finished, deletes the data, reloads startUrl, then clears
 * history once the next non-blank page finishes. The host must forward page-finished events to
 * pageFinished and call dispose when the view goes away. An 8-second timer fails the attempt if
 * about:blank never finishes.
 */
package lk.posex.app

import android.os.Handler
import android.os.Looper
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.WebStorageCompat
import androidx.webkit.WebViewFeature

object SiteBrowsingData {
    fun supported(): Boolean = WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)

    fun clear(onComplete: () -> Unit) {
        if (!supported()) throw IllegalStateException("Update Android System WebView to clear this site's data.")
        WebStorageCompat.deleteBrowsingData(WebStorage.getInstance()) { onComplete() }
    }

    class Reset(private val startUrl: String) {
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Rejects a second clear while one is running; it is reset in finish.
         */
        private var clearing = false
        // Runs once about:blank has finished loading.
        private var blank: (() -> Unit)? = null
        private var clearHistory = false
        private var disposed = false

        fun clear(browser: WebView, done: (Result<Unit>) -> Unit) {
            if (!supported() || clearing) {
                done(Result.failure(IllegalStateException(if (clearing) "Site data is already being cleared." else "Update Android System WebView to clear this site's data.")))
                return
            }
            clearing = true
            // Failures thrown while starting the deletion are also reported through finish.
            blank = { runCatching { SiteBrowsingData.clear { finish(done, browser, Result.success(Unit)) } }.onFailure { finish(done, browser, Result.failure(it)) } }
            browser.stopLoading()
            browser.loadUrl("about:blank")
            // Nulling blank first means a late about:blank load can no longer start a deletion
            // after the timeout.
            handler.postDelayed({ if (blank != null) { blank = null; finish(done, browser, Result.failure(IllegalStateException("Could not close the current page. Try again."))) } }, 8_000)
        }

        private fun finish(done: (Result<Unit>) -> Unit, view: WebView, result: Result<Unit>) {
            // After dispose, only the callback runs: no reload and no history clearing.
            if (disposed) { done(result); return }
            clearing = false
            // Only a successful clear queues a history wipe, applied when startUrl finishes
            // loading.
            clearHistory = result.isSuccess
            view.loadUrl(startUrl)
            done(result)
        }

        fun pageFinished(browser: WebView, url: String) {
            if (url == "about:blank") {
                // Cancels the pending timeout.
                handler.removeCallbacksAndMessages(null)
                blank?.also { blank = null; it() }
            } else if (clearHistory) {
                clearHistory = false
                browser.clearHistory()
            }
        }

        fun dispose() {
            disposed = true
            handler.removeCallbacksAndMessages(null)
            blank = null
        }
    }
}
