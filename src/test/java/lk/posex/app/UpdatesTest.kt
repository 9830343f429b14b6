package lk.posex.app

import com.getcapacitor.JSObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun webView() = installWebView()

    @Test fun aNewWebUiIsTriedThenKeptWhenReady() {
        backend.publishUi("1.0.1", mapOf("index.html" to "<p>1.0.1</p>".toByteArray()))
        AppSite.save(app, AppSite.DESKTOP_TEST)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(true, activity.bridge.call("PosexWebUi", "update").result?.getBoolean("updated"))
        assertTrue(activity.uiUpdateInProgress())
        assertEquals("1.0.0", WebUiUpdates(app).currentVersion())
        activity.bridge.call("PosexWebUi", "ready", JSObject().put("version", "1.0.1"))
        assertFalse(activity.uiUpdateInProgress())
        assertEquals("1.0.1", WebUiUpdates(app).currentVersion())
        // The same release again is nothing to update.
        assertEquals(false, activity.bridge.call("PosexWebUi", "update").result?.getBoolean("updated"))
    }

    @Test fun anAndroidUpdateMustMatchItsManifestAndSigner() {
        val apk = "not really an apk".toByteArray()
        backend.publishApk("1.0.8", 39, apk)
        val updates = AndroidAppUpdates(app, AppSite.WEBSITE_APP)
        val release = updates.latest()
        assertEquals(AndroidAppUpdates.Release("1.0.8", 39, apk.size.toLong(), release.sha), release)
        assertEquals("Could not read the downloaded APK.", assertThrows(IllegalStateException::class.java) { updates.download(release) }.message)
        assertEquals("Android update checksum did not match.",
            assertThrows(IllegalStateException::class.java) { updates.download(release.copy(sha = "0".repeat(64))) }.message)
        assertEquals("PosEx is already up to date.", assertThrows(IllegalStateException::class.java) { updates.download(release.copy(code = 38)) }.message)
        val installer = updates.installer(File(app.cacheDir, "apk-updates/PosEx-1.0.8.apk").apply { parentFile!!.mkdirs(); writeBytes(apk) })
        assertEquals("lk.posex.app.fileprovider", installer.data?.authority)
    }

    @Test fun loginVerifiesTheBackendThenReturnsItsToken() {
        val user = backend.createUser("cashier", "secret")
        val api = Api("http://localhost:18100")
        assertTrue(api.login("cashier", "secret").isNotEmpty())
        assertEquals(401, assertThrows(ApiException::class.java) { api.login("cashier", "wrong") }.statusCode)
        assertThrows(IllegalArgumentException::class.java) { Api("http://localhost:18100", user.token).request("/admin") }
    }
}
