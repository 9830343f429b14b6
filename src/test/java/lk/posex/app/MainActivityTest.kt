/*
 * Starts MainActivity under Robolectric with a WebView installed and the service worker controller
 * shadowed. For the desktop test site it checks the bridge's start URL, that both plugins are
 * registered, that no other activity is launched, and that requests under the test path are
 * answered from the bundled assets. For the website site it checks that MainActivity hands over to
 * WebsiteAppActivity.
 */
package lk.posex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun webView() = installWebView()

    @Test fun opensTheBundledUiWithBothPlugins() {
        AppSite.save(app, AppSite.DESKTOP_TEST)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = activity.bridge
        assertEquals("https://test.shopapp.example/test/", bridge.appUrl)
        assertNotNull(bridge.getPlugin("PosexDevice"))
        assertNotNull(bridge.getPlugin("PosexWebUi"))
        // No other activity is started for this site, unlike the website site in the next test.
        assertNull(shadowOf(activity).nextStartedActivity)
        // /test/* is served from the bundled assets.
        val page = bridge.webViewClient.shouldInterceptRequest(bridge.webView, webRequest("https://test.shopapp.example/test/index.html"))
        assertTrue(page!!.data.bufferedReader().readText().contains("<h1>PosEx</h1>"))
        // A request for the Capacitor file path is answered with a 404 response instead of passing
        // through.
        assertEquals(404, bridge.webViewClient.shouldInterceptRequest(bridge.webView, webRequest("https://test.shopapp.example/test/_capacitor_file_/x"))!!.statusCode)
    }

    @Test fun opensTheSavedWebsiteInItsActivity() {
        AppSite.save(app, AppSite.WEBSITE_APP)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(WebsiteAppActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
