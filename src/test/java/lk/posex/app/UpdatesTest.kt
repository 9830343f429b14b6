/*
 * Robolectric tests of the update paths. A web UI release is kept only after the new page reports
 * ready. An Android update started from App Settings is installed only when its signer matches the
 * installed app's. Api login works against the backend's plain HTTP listener.
 */
package lk.posex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every test needs an installed WebView before any activity is built.
     */
    @Before fun webView() = installWebView()

    @Test fun aNewWebUiIsTriedThenKeptWhenReady() {
        backend.publishUi("1.0.1", mapOf("index.html" to "<p>1.0.1</p>".toByteArray()))
        AppSite.save(app, AppSite.DESKTOP_TEST)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(true, activity.bridge.call("PosexWebUi", "update").result?.getBoolean("updated"))
        // Updated but not yet kept: the update is in progress, and the current version stays 1.0.0
        // until ready names 1.0.1.
        assertTrue(activity.uiUpdateInProgress())
        assertEquals("1.0.0", WebUiUpdates(app).currentVersion())
        activity.bridge.call("PosexWebUi", "ready", JSObject().put("version", "1.0.1"))
        assertFalse(activity.uiUpdateInProgress())
        assertEquals("1.0.1", WebUiUpdates(app).currentVersion())
        // The same release again is nothing to update.
        assertEquals(false, activity.bridge.call("PosexWebUi", "update").result?.getBoolean("updated"))
    }

    @Test fun anAndroidUpdateFromSettingsIsVerifiedThenInstalled() {
        backend.publishApk("1.0.8", 39, "the 1.0.8 package".toByteArray())
        // The phone's part: the installed app's signer, and what its APK parser reads from the download.
        val packages = shadowOf(app.packageManager)
        // The installed app's signer is 0a0b0c, and the update below must match it.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("0a0b0c")
        // The download path the settings screen is expected to use, named after the published
        // version.
        val apk = File(app.cacheDir, "apk-updates/PosEx-1.0.8.apk").absolutePath
        packages.setPackageArchiveInfo(apk, update("0a0b0c"))
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
        waitFor { settings.window.decorView.withText("Update Android app") }.performClick()
        // Installs are not yet allowed, so the first click is expected to ask for the
        // unknown-sources setting.
        val sources = waitFor { shadowOf(settings).nextStartedActivityForResult }
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sources.intent.action)
        packages.setCanRequestPackageInstalls(true)
        // Installs are now allowed, and even a cancelled result from that screen is expected to
        // continue to the installer.
        shadowOf(settings).receiveResult(sources.intent, Activity.RESULT_CANCELED, null)
        val installer = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // Dropping the last two path segments leaves the FileProvider authority that the installer
        // intent is expected to use.
        assertEquals("content://lk.posex.app.fileprovider", installer.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The same download now reports signer 0d0e0f, which differs from the installed 0a0b0c, so
        // the click ends in this error instead of the installer.
        packages.setPackageArchiveInfo(apk, update("0d0e0f"))
        settings.window.decorView.withText("Update Android app")!!.performClick()
        waitFor { settings.window.decorView.withText("The update is signed with a different key.") }
    }

    private fun signedBy(signer: String): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer))) }

    private fun update(signer: String) = PackageInfo().apply {
        packageName = app.packageName; versionName = "1.0.8"; longVersionCode = 39; signingInfo = signedBy(signer)
    }

    @Test fun loginVerifiesTheBackendThenReturnsItsToken() {
        val user = backend.createUser("cashier", "secret")
        // The backend's loopback listener on port 18100 speaks plain HTTP.
        val api = Api("http://localhost:18100")
        assertTrue(api.login("cashier", "secret").isNotEmpty())
        // A wrong password comes back as an ApiException with status 401.
        assertEquals(401, assertThrows(ApiException::class.java) { api.login("cashier", "wrong") }.statusCode)
        assertThrows(IllegalArgumentException::class.java) { Api("http://localhost:18100", user.token).request("/admin") }
    }
}
