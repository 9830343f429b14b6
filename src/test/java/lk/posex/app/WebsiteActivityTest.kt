/*
 * Robolectric tests of the website activities. WebsiteAppActivity loads the shop site's /app/
 * page, keeps /app/ links inside and hands other links to other apps. A clear-site-data request
 * finishes cancelled, with an error that gives the reason.
 */
package lk.posex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebsiteActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun webView() = installWebView()

    @Test fun opensTheSiteAndKeepsNavigationInside() {
        val activity = Robolectric.buildActivity(WebsiteAppActivity::class.java).setup().get()
        assertEquals("https://shopapp.example/app/", shadowOf(activity.browser).lastLoadedUrl)
        // route returns false for /app/ pages, which stay in the WebView, and true for /test/,
        // which is started as an activity instead.
        assertFalse(activity.route(webRequest("https://shopapp.example/app/sales")))
        assertTrue(activity.route(webRequest("https://shopapp.example/test/")))
        assertEquals(Uri.parse("https://shopapp.example/test/"), shadowOf(activity).nextStartedActivity.data)
        // Without the WebView's message listener the site gets a plain screen with App Settings.
        activity.window.decorView.withText("App Settings")!!.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(AppSettingsActivity::class.java.name, settings.component?.className)
        // The settings intent is expected to name the site WEBSITE_APP.
        assertEquals("WEBSITE_APP", settings.getStringExtra("website"))
    }

    @Test fun clearingSiteDataReportsWhyItCannot() {
        // Only the clear flag is set; the activity is expected to finish at once with
        // RESULT_CANCELED and an error extra.
        val intent = Intent(app, WebsiteTestActivity::class.java).putExtra(WebsiteActivity.CLEAR_SITE_DATA, true)
        val activity = Robolectric.buildActivity(WebsiteTestActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("Update Android System WebView to clear this site's data.", shadowOf(activity).resultIntent.getStringExtra("error"))
    }
}
