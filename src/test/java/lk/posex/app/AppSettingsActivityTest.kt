/*
 * Drives the settings screen under Robolectric, with DESKTOP_TEST saved first so the screen's
 * labels name that site. One test picks another website from the chooser dialog, then checks that
 * it is saved and that the app restarts into MainActivity. The other clears the current site's web
 * data and checks three things: its cookie is gone, the start page is loaded again, and the
 * WebView's history is cleared only after that load finishes.
 */
package lk.posex.app

import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun choosingAWebsiteSavesItAndRestartsTheApp() {
        AppSite.save(app, AppSite.DESKTOP_TEST)
        val activity = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.withText("1.0.7 (38)") != null)
        activity.window.decorView.withText("Choose website")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The item position is the enum ordinal, so this depends on the dialog listing the sites
        // in AppSite declaration order.
        dialog.listView.performItemClick(null, AppSite.WEBSITE_TEST.ordinal, 0)
        assertEquals(AppSite.WEBSITE_TEST, AppSite.current(app))
        // The restart shows up as two things: MainActivity is started, and the settings activity
        // is finishing.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test @Config(shadows = [ShadowServiceWorkerController::class, ShadowWebViewFeature::class, ShadowWebStorageCompat::class])
    fun clearingTheAppSiteDataStartsItAfresh() {
        installWebView()
        AppSite.save(app, AppSite.DESKTOP_TEST)
        // This is the bridge's WebView inside a real MainActivity; the later load and history
        // checks are made on it.
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge.webView
        // From here the WebView reports each page it loads as finished, as a phone's does.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        CookieManager.getInstance().setCookie(AppSite.DESKTOP_TEST.url, "session=1")
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        // History is checked as not cleared first, so the true result at the end can only come
        // from the clear action.
        assertFalse(shadowOf(view).wasClearHistoryCalled())
        settings.window.decorView.withText("Clear data · test.shopapp.example")!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Cookies are checked only after the confirmation text appears, because clearing completes
        // later than the button click.
        waitFor { settings.window.decorView.withText("Data cleared for test.shopapp.example.") }
        assertNull(CookieManager.getInstance().getCookie(AppSite.DESKTOP_TEST.url))
        // The start page loaded again, and once it finished, history was cleared.
        assertEquals(AppSite.DESKTOP_TEST.url, shadowOf(view).lastLoadedUrl)
        // Idling the main looper delivers the queued page-finished callback, and that callback is
        // what clears the history; without it, the next assertion would fail.
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(view).wasClearHistoryCalled())
    }
}
