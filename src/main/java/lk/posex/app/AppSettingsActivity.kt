/*
 * Builds a settings screen in code through AppSettingsLayout: website choice, version and update
 * checks, notification settings, storage figures and per-site data clearing. Blocking work runs on
 * one single-thread executor and posts its results back with runOnUiThread. Each posted result
 * checks that the activity is still alive before it touches a view. The busy and clearing fields
 * keep UI updates, app updates and data clearing from overlapping. pendingInstall and clearing are
 * saved and restored so that activity results arriving after recreation still reach their
 * handlers.
 */
package lk.posex.app

import android.app.usage.StorageStatsManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Native application settings: website choice, version checks and updates,
// notifications and storage.
class AppSettingsActivity : AppCompatActivity() {
    private lateinit var site: AppSite
    private lateinit var ui: AppSettingsLayout
    private lateinit var apkUpdates: AndroidAppUpdates
    /**
     * One thread, so tasks run strictly in order; a download queued behind readDetails waits for
     * it to finish.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var pwaInfo: TextView
    private lateinit var storage: TextView
    private lateinit var status: TextView
    private lateinit var siteStorageStatus: TextView
    private lateinit var apkButton: Button
    private lateinit var uiUpdates: WebUiUpdates
    /**
     * True while an operation is running; selectSite, confirmClearSite and operation all refuse to
     * start while it is set.
     */
    private var busy = false
    /**
     * Set only when a release with a higher version code is found; from then on the update button
     * downloads instead of checking.
     */
    private var latestApk: AndroidAppUpdates.Release? = null
    /**
     * APK waiting for the unknown-sources permission screen to return; it is saved in the instance
     * state.
     */
    private var pendingInstall: File? = null
    /**
     * Site whose data is being cleared, or null; while set, operation() and confirmClearSite() do
     * nothing.
     */
    private var clearing: AppSite? = null
    /**
     * Ignores results that arrive when clearing is null; a non-OK result becomes a failure
     * carrying the returned "error" extra or a default message.
     */
    private val clearWebsite = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val target = clearing ?: return@registerForActivityResult
        val failure = result.data?.getStringExtra("error")
            ?: "Could not clear this site's data."
        finishClearing(
            target,
            if (result.resultCode == RESULT_OK) Result.success(Unit)
            else Result.failure(IllegalStateException(failure))
        )
    }
    /**
     * The result code is ignored; only canRequestPackageInstalls decides whether to install. The
     * pending APK is dropped in either case.
     */
    private val sourcePermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val apk = pendingInstall ?: return@registerForActivityResult
        pendingInstall = null
        if (packageManager.canRequestPackageInstalls()) openInstaller(apk)
        else status.text = "Allow PosEx to install updates, then try again."
    }

    override fun onCreate(state: Bundle?) {
        // Night mode is set before super.onCreate so the first inflation already uses the
        // requested theme; an absent or unknown value follows the system.
        delegate.localNightMode = when (intent.getStringExtra("theme")) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        super.onCreate(state)
        // An unknown or missing "website" extra falls back to the saved current site.
        site = intent.getStringExtra("website")?.let { requested ->
            AppSite.entries.firstOrNull { it.name == requested } ?: AppSite.current(this)
        } ?: AppSite.current(this)
        uiUpdates = WebUiUpdates(this)
        apkUpdates = AndroidAppUpdates(this, site)
        ui = AppSettingsLayout(
            this,
            accent = intent.getStringExtra("accent")?.let {
                // An unparsable colour string gives a null accent instead of an exception.
                runCatching { Color.parseColor(it) }.getOrNull()
            }
        )
        ui.title("App Settings") { finish() }
        showSite()
        ui.button(ui.card("Device services"), "SMS Gateway") {
            startActivity(Intent(this, GatewaySettingsActivity::class.java))
        }
        showVersions()
        showNotifications()
        showStorage()
        setContentView(ui.root)
        // Restored after the views exist, so a permission or clearing result delivered to this new
        // instance still finds its state.
        pendingInstall = state?.getString("pending_install")?.let(::File)
        // DESKTOP_TEST is not restored because its clearing reports through in-process callbacks,
        // not clearWebsite. A restored value would keep clearing set with nothing to reset it.
        clearing = state?.getString("clearing")?.let { requested ->
            AppSite.entries.firstOrNull { it.name == requested }
        }?.takeIf { it != AppSite.DESKTOP_TEST }
        readDetails()
    }

    private fun showSite() {
        val card = ui.card("Website")
        ui.value(card, "Selected website", site.address)
        ui.button(card, "Choose website") {
            val sites = AppSite.entries
            AlertDialog.Builder(this)
                .setTitle("Choose website")
                .setSingleChoiceItems(
                    sites.map { it.address }.toTypedArray(),
                    site.ordinal
                ) { dialog, selected ->
                    dialog.dismiss()
                    // The dialog index maps straight back to AppSite.entries, the same list that
                    // supplied the labels and the preselected ordinal.
                    selectSite(sites[selected])
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun selectSite(selected: AppSite) {
        // Picking the already selected site, or picking during an operation, changes nothing.
        if (selected == site || busy) return
        try {
            AppSite.save(this, selected)
            // site still holds the previous selection here, so printers are disconnected only when
            // leaving DESKTOP_TEST.
            if (site == AppSite.DESKTOP_TEST) {
                NativeBluetoothPrinters.get(this@AppSettingsActivity).disconnect()
            }
            // When opened from a website, report the choice back to the caller;
            // otherwise restart MainActivity on the newly saved website.
            if (intent.hasExtra("website")) {
                setResult(RESULT_OK)
            } else {
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
            finish()
        } catch (error: Exception) {
            // A save failure keeps the activity open and shows the error; nothing after the
            // failing step runs.
            status.text = error.message ?: "Could not change the website."
        }
    }

    private fun showVersions() {
        val card = ui.card("Versions & Updates")
        ui.value(card, "Android app", "1.0.7 (38)")
        if (site == AppSite.DESKTOP_TEST) {
            ui.value(card, "Installed PWA UI", uiUpdates.currentVersion())
            ui.value(card, "Bundled UI", uiUpdates.bundledVersion)
        }
        // Kept as a field so readDetails can replace the placeholder once the background check
        // finishes.
        pwaInfo = ui.value(card, "Latest PWA UI", "Checking…")
        if (site == AppSite.DESKTOP_TEST) {
            ui.button(card, "Update UI") { checkInterfaceUpdate() }
        } else {
            // Asks the caller to reload the website.
            ui.button(card, "Refresh website") {
                setResult(RESULT_REFRESH)
                finish()
            }
        }
        // Held so operation() can disable it and readDetails can relabel it.
        apkButton = ui.button(card, "Check Android update", true, ::checkAndroidUpdate)
        status = ui.text(card, "", polite = true).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    }

    private fun showNotifications() {
        val card = ui.card("Notifications")
        // Creates the channels before the user opens the system notification screen, so the
        // channels appear there.
        AppNotifications.createChannels(this)
        ui.text(
            card,
            "Manage Downloads and Business alerts in Android.",
            polite = true
        )
        ui.button(card, "Android notification settings") {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        }
    }

    private fun showStorage() {
        val card = ui.card("Storage & Data")
        storage = ui.text(card, "Calculating storage…")
        ui.button(card, "Android app info") { openSystemStorage() }
        val sites = ui.card("Site data")
        // One clear button per AppSite entry, including the selected site.
        AppSite.entries.forEach { target ->
            ui.button(sites, "Clear data · ${target.address}") {
                confirmClearSite(target)
            }
        }
        siteStorageStatus = ui.text(sites, "", polite = true).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    }

    private fun confirmClearSite(target: AppSite) {
        // A second clear, or a clear during an update, is ignored before any dialog is shown.
        if (busy || clearing != null) return
        AlertDialog.Builder(this)
            .setTitle("Clear data for ${target.address}?")
            .setMessage(
                "This signs you out and removes offline records and any unsynced sales for this site on this device."
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Clear data") { _, _ -> clearSite(target) }
            .show()
    }

    private fun clearSite(target: AppSite) {
        // Set before any work starts so operation() is blocked and the result handlers know which
        // site was targeted.
        clearing = target
        siteStorageStatus.text = "Clearing data for ${target.address}…"
        if (target == AppSite.DESKTOP_TEST) {
            NativeBluetoothPrinters.get(this).disconnect()
            BusinessAlerts(applicationContext).disable()
            // A live MainActivity clears its own data; a destroyed or finishing one is treated as
            // absent.
            val live = MainActivity.current?.get()?.takeIf {
                !it.isDestroyed && !it.isFinishing
            }
            if (live != null) {
                live.clearDesktopData { finishClearing(target, it) }
                return
            }
            // Without a live MainActivity, SiteBrowsingData is cleared directly. A synchronous
            // throw is reported the same way as a failed result.
            runCatching {
                SiteBrowsingData.clear { finishClearing(target, Result.success(Unit)) }
            }.onFailure { finishClearing(target, Result.failure(it)) }
            return
        }
        // Other sites are cleared by their WebsiteActivity, and the outcome comes back through
        // clearWebsite.
        clearWebsite.launch(
            Intent(this, WebsiteActivity.activityFor(target))
                .putExtra(WebsiteActivity.CLEAR_SITE_DATA, true)
        )
    }

    private fun finishClearing(target: AppSite, result: Result<Unit>) {
        // A destroyed activity ignores late callbacks, since its views are no longer shown.
        if (isDestroyed || isFinishing) return
        clearing = null
        // A failure shows its message or a fallback; a success names the cleared site.
        siteStorageStatus.text = result.exceptionOrNull()?.let {
            it.message ?: "Could not clear site data."
        } ?: "Data cleared for ${target.address}."
        if (result.isSuccess) {
            // After a successful clear the storage figures are recomputed in the background,
            // because saved data has changed. A failure leaves the old text in place.
            worker.execute {
                val details = runCatching { storageDetails() }.getOrNull()
                if (details != null) runOnUiThread {
                    if (!isDestroyed && !isFinishing) storage.text = details
                }
            }
        }
    }

    private fun openSystemStorage() = startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
    )

    /**
     * Three steps in order on the worker: storage text first, then the web UI or site version,
     * then the latest APK. A failure in one step does not stop the others.
     */
    private fun readDetails() = worker.execute {
        val details = runCatching { storageDetails() }.getOrElse { "Storage information is unavailable." }
        runOnUiThread { if (!isFinishing && !isDestroyed) storage.text = details }
        val webState = runCatching {
            // DESKTOP_TEST reads the downloadable UI version from WebUiUpdates; other sites fetch
            // version.json from the site itself.
            if (site == AppSite.DESKTOP_TEST) uiUpdates.readAvailableVersion() else siteVersion()
        }.getOrNull()
        val apkUpdate = runCatching { apkUpdates.latest() }.getOrNull()
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            pwaInfo.text = webState ?: "Unavailable"
            // 38 is the version code of this build.
            if (apkUpdate?.code?.let { it > 38 } == true) {
                latestApk = apkUpdate
                apkButton.text = "Update Android app"
                // While an operation shows progress in status, its message is kept, and only the
                // button text changes.
                if (!busy) status.text = "Version ${apkUpdate.version} · ${format(apkUpdate.bytes)}"
            }
        }
    }

    private fun storageDetails(): String {
        val stats = getSystemService(StorageStatsManager::class.java).queryStatsForPackage(
            applicationInfo.storageUuid,
            packageName,
            Process.myUserHandle()
        )
        // Sums the uncompressed sizes of the files under assets/public/ in the installed APK.
        // ZipEntry.size is -1 when unknown, so such entries count as 0.
        val nativeBundle = ZipFile(applicationInfo.sourceDir).use { apk ->
            apk.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith("assets/public/") }
                .sumOf { it.size.coerceAtLeast(0L) }
        }
        // A downloaded UI bundle, when WebUiUpdates reports its size, replaces the bundled asset
        // total.
        val bundle = uiUpdates.installedBundleBytes() ?: nativeBundle
        return buildList {
            add("App installed  ${format(stats.appBytes)}")
            // StorageStats.dataBytes includes the cache, so the cache is subtracted. For example,
            // 50 MB of data with 12 MB of cache shows 38 MB, and the result never goes below zero.
            add("Saved data  ${format((stats.dataBytes - stats.cacheBytes).coerceAtLeast(0))}")
            add("Cache  ${format(stats.cacheBytes)}")
            add("Bundled PWA files  ${format(bundle)}")
            // appBytes plus dataBytes; cache is already inside dataBytes, so it is not added
            // again.
            add("Total used  ${format(stats.appBytes + stats.dataBytes)}")
            if (site != AppSite.DESKTOP_TEST) {
                // Walks the site's WebView directory and adds up the length of every file; a
                // missing directory yields 0.
                val selectedData = File(applicationInfo.dataDir, "app_webview_${site.storageSuffix}")
                add(
                    "Selected website data  ${format(
                        selectedData.walkTopDown().filter(File::isFile).sumOf(File::length)
                    )}"
                )
            }
        }.joinToString("\n")
    }

    /**
     * Uses the platform file-size formatter, which follows the device locale.
     */
    private fun format(bytes: Long) = Formatter.formatFileSize(this, bytes)

    /**
     * Redirects are not followed, so a 3xx response is not successful and the check fails. The
     * whole call is limited to 7 seconds.
     */
    private fun siteVersion() = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(7, TimeUnit.SECONDS)
        .build()
        .newCall(
            Request.Builder()
                .url("${site.url}version.json")
                .header("Cache-Control", "no-cache")
                .build()
        )
        .execute()
        .use { response ->
            if (!response.isSuccessful) {
                // error() throws, so readDetails's runCatching turns any failure into
                // "Unavailable".
                error("Check failed.")
            }
            val bytes = ByteArrayOutputStream()
            // The body is copied through copyLimited with a 4 KiB limit, then parsed as UTF-8
            // JSON.
            val body = checkNotNull(response.body)
            body.byteStream().use { input ->
                WebUiArchive.copyLimited(input, bytes, 4L * 1024L)
            }
            // Only a "version" string accepted by WebUiArchive.validVersion is returned; anything
            // else throws.
            JSONObject(bytes.toString("UTF-8")).getString("version")
                .takeIf(WebUiArchive::validVersion)
                ?: error("Check failed.")
        }

    /**
     * The download runs on the worker; the returned lambda runs on the main thread. A null release
     * means the installed UI is current.
     */
    private fun checkInterfaceUpdate() = operation("Downloading UI update…") {
        val release = uiUpdates.download()
        // Restart MainActivity so it loads the downloaded release.
        return@operation {
            if (release == null) status.text = "The PosEx interface is up to date."
            else {
                // The release folder name is passed so MainActivity can load that release after
                // CLEAR_TOP brings it to the front.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("ui_release", release.folder.name)
                )
                finish()
            }
        }
    }

    private fun checkAndroidUpdate() {
        // A second press after a newer release was found downloads it instead of checking again.
        latestApk?.let { update ->
            operation("Downloading Android ${update.version}…") {
                val apk = apkUpdates.download(update)
                return@operation { requestInstall(apk) }
            }
            return
        }

        operation("Checking for Android updates…") {
            val latest = apkUpdates.latest()
            return@operation {
                // Equal or lower version codes count as up to date.
                if (latest.code > 38) {
                    latestApk = latest
                    apkButton.text = "Update Android app"
                    status.text = "Version ${latest.version} · ${format(latest.bytes)}"
                } else status.text = "PosEx is up to date."
            }
        }
    }

    private fun requestInstall(apk: File) {
        // On a missing permission the APK is remembered and the system unknown-sources screen
        // opens; sourcePermission resumes the install.
        if (packageManager.canRequestPackageInstalls()) openInstaller(apk)
        else {
            pendingInstall = apk
            sourcePermission.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
        }
    }

    private fun openInstaller(apk: File) {
        try {
            // A failure from installer() or from starting the activity shows a fixed message
            // instead of crashing.
            startActivity(apkUpdates.installer(apk))
            status.text = "Confirm the Android installation."
        } catch (error: Exception) {
            status.text = "The Android installer could not open."
        }
    }

    // Runs work off the main thread; the returned action is applied on the main thread.
    private fun operation(
        message: String,
        work: () -> (() -> Unit)
    ) {
        // The call is dropped silently when another operation or a clear is running.
        if (busy || clearing != null) return
        busy = true
        apkButton.isEnabled = false
        status.text = message
        worker.execute {
            // Exceptions from the work are captured here and shown in status after busy is reset.
            val outcome = runCatching(work)
            runOnUiThread {
                // On a destroyed activity, busy stays set and the button stays disabled, because
                // the views are gone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                busy = false
                apkButton.isEnabled = true
                // mapCatching also catches exceptions thrown by the main-thread action, so both
                // kinds of failure reach the same status message.
                outcome.mapCatching { action -> action() }.onFailure { error ->
                    status.text = error.message ?: "Could not complete the request."
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null value is stored when nothing is pending; onCreate reads that back as null.
        outState.putString("pending_install", pendingInstall?.absolutePath)
        outState.putString("clearing", clearing?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // shutdown lets queued tasks finish; their UI callbacks check isDestroyed and do nothing.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * RESULT_FIRST_USER cannot collide with RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    private val RESULT_REFRESH = RESULT_FIRST_USER
}
