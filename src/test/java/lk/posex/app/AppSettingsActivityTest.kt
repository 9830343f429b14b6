package lk.posex.app

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun choosingAWebsiteSavesItAndRestartsTheApp() {
        AppSite.save(app, AppSite.DESKTOP_TEST)
        val activity = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.withText("1.0.7 (38)") != null)
        activity.window.decorView.withText("Choose website")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, AppSite.WEBSITE_TEST.ordinal, 0)
        assertEquals(AppSite.WEBSITE_TEST, AppSite.current(app))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
