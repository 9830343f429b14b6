/*
 * Fetches a web UI manifest and zip over HTTPS, checks the zip's size, SHA-256 and embedded
 * version, and unpacks it into a per-release folder under app storage. The active folder name is
 * kept in shared preferences. activeRelease re-checks that name through stagedRelease on every
 * call, so a malformed, missing or no-longer-newer folder falls back to the bundled asset version.
 * download is guarded by one lock for all instances because it deletes sibling folders and reuses
 * a fixed staging directory. Callers pass the returned release to markActive to switch to it.
 */
package lk.posex.app

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject

/** Downloads, verifies and stages the Android web UI from the test server. */
class WebUiUpdates(context: Context) {
  data class Release(val version: String, val folder: File)

  /**
   * Holds one folder per release named "<version>-<sha256>", plus a temporary "download" staging
   * folder.
   */
  private val root = File(context.filesDir, "web-ui-releases")
  private val prefs = context.getSharedPreferences("web-ui-updates", Context.MODE_PRIVATE)
  /**
   * Read once during construction, so a missing asset or version field makes the constructor
   * throw.
   */
  val bundledVersion: String = context.assets.open("public/version.json")
    .bufferedReader()
    .use { JSONObject(it.readText()).getString("version") }
  /**
   * Redirects are not followed, so a 3xx response fails the isSuccessful check in get.
   */
  private val http = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .callTimeout(90, TimeUnit.SECONDS)
    .build()

  fun activeRelease(): Release? =
    prefs.getString("active", "")?.let(::stagedRelease)

  /**
   * Accepts a key only if it matches releasePattern, its version (the text before the first '-',
   * e.g. "1.4.0" from "1.4.0-ab…") is newer than the bundled version, and both index.html and
   * version.json exist.
   */
  fun stagedRelease(key: String): Release? {
    if (!WebUiArchive.releasePattern.matches(key)) return null
    val version = key.substringBefore('-')
    if (!WebUiArchive.newer(version, bundledVersion)) return null
    val folder = File(root, key)
    return if (File(folder, "index.html").isFile && File(folder, "version.json").isFile) {
      Release(version, folder)
    } else null
  }

  fun currentVersion(): String = activeRelease()?.version ?: bundledVersion

  /**
   * Null while the bundled UI is in use.
   */
  fun installedBundleBytes(): Long? = activeRelease()?.folder?.walkTopDown()
    ?.filter { it.isFile }
    ?.sumOf { it.length() }

  fun readAvailableVersion(): String {
    val version = manifest().getString("version")
    check(WebUiArchive.validVersion(version)) { "Invalid UI version." }
    return version
  }

  fun markActive(release: Release) {
    prefs.edit().putString("active", release.folder.name).apply()
  }

  /**
   * The body is capped at 4 KiB before it is parsed as UTF-8 JSON.
   */
  private fun manifest(): JSONObject = get("manifest.json") {
    ByteArrayOutputStream().also { memory ->
      it.byteStream().use { input ->
        WebUiArchive.copyLimited(input, memory, 4L * 1024L)
      }
    }.let { JSONObject(it.toString("UTF-8")) }
  }

  fun download(): Release? = synchronized(downloadLock) {
    val manifest = manifest()
    val version = manifest.getString("version")
    check(WebUiArchive.validVersion(version)) { "Invalid UI version." }
    val current = activeRelease()?.version ?: bundledVersion
    // Null means nothing newer than the active or bundled UI is offered.
    if (!WebUiArchive.newer(version, current)) return null
    check(manifest.getInt("minimum_app_version_code") <= 38) {
      "Install the latest ShopDesk APK before applying this UI update."
    }
    val digest = manifest.getString("sha256")
    val bytes = manifest.getLong("size_bytes")
    check(WebUiArchive.shaPattern.matches(digest) && bytes in 1..WebUiArchive.MAX_DOWNLOAD) {
      "Invalid UI update manifest."
    }
    val folder = File(root, "$version-$digest")
    // An already complete folder for this version and digest is returned without downloading.
    stagedRelease(folder.name)?.let { return it }
    val active = activeRelease()?.folder
    check(root.isDirectory || root.mkdirs()) { "Could not open UI storage." }
    // Removes everything except the active release, including a leftover staging folder, so the
    // mkdir below can succeed.
    root.listFiles()?.filter { it != active }?.forEach { it.deleteRecursively() }
    val staging = File(root, "download")
    check(staging.mkdir()) { "Could not prepare UI download." }
    try {
      val archive = File(staging, "bundle.zip")
      val sha = MessageDigest.getInstance("SHA-256")
      val downloaded = get("ui-$version-$digest.zip") { body ->
        body.byteStream().use { input ->
          DigestOutputStream(FileOutputStream(archive), sha).use {
            // The copy is capped at the manifest size while the digest is computed on the bytes as
            // they are written.
            WebUiArchive.copyLimited(input, it, bytes)
          }
        }
      }
      // The digest is compared as lowercase two-digit hex.
      check(downloaded == bytes && sha.digest().joinToString("") { "%02x".format(it) } == digest) {
        "UI update did not match its download checksum."
      }
      val content = File(staging, "content")
      archive.inputStream().use { WebUiArchive.unpack(it, content) }
      // version.json is parsed only if it is at most 4 KiB.
      check(
        File(content, "version.json").length() <= 4 * 1024L &&
          JSONObject(File(content, "version.json").readText()).getString("version") == version,
      ) { "UI update version did not match its manifest." }
      // The final folder appears only after every check has passed.
      check(content.renameTo(folder)) { "Could not install the downloaded UI." }
      return Release(version, folder)
    } finally {
      // Runs on success and failure; after a successful rename only the zip is left to delete.
      staging.deleteRecursively()
    }
  }

  /**
   * Blocking call; the response closes when read returns, so read must consume the body itself.
   */
  private fun <T> get(file: String, read: (ResponseBody) -> T): T {
    val request = Request.Builder()
      .url("https://test.shopapp.example/test/android-ui/$file")
      .header("Cache-Control", "no-cache")
      .build()
    http.newCall(request).execute().use { response ->
      check(response.isSuccessful) {
        "UI update is unavailable. Check the test connection and try again."
      }
      return read(checkNotNull(response.body) { "UI update download is empty." })
    }
  }

  companion object {
    /**
     * Held in the companion so every instance in the process shares it.
     */
    private val downloadLock = Any()
  }
}
