/*
 * Fetches a release manifest from the selected site, downloads the APK it names and hands it to
 * the installer only after checks. Call latest, pass its Release to download, then give the
 * returned file to installer. download checks the byte count and SHA-256, then compares package
 * name, version and signing certificates against the installed app. Redirects are off, so each
 * request is answered by site.url itself.
 */
package lk.posex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject

class AndroidAppUpdates(private val context: Context, private val site: AppSite = AppSite.current(context)) {
  private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(10, TimeUnit.SECONDS).callTimeout(120, TimeUnit.SECONDS).build()
  private val manager = context.packageManager
  private val folder = File(context.cacheDir, "apk-updates")

  data class Release(val version: String, val code: Int, val bytes: Long, val sha: String) {
    val filename get() = "PosEx-$version.apk"
  }

  fun latest() = request("manifest-release.json") { body ->
    JSONObject(ByteArrayOutputStream().use { output -> body.byteStream().use { WebUiArchive.copyLimited(it, output, 4096) }; output.toString("UTF-8") }).run {
      val result = Release(getString("version"), getInt("version_code"), getLong("size_bytes"), getString("sha256"))
      // Rejects a manifest for another package, a code below 1, a version not shaped like 1.2.3 or
      // 1.2.3-dev, a size outside 1 byte to 128 MiB, or a hash that fails shaPattern.
      check(getString("application_id") == context.packageName && result.code > 0 && Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-dev)?").matches(result.version) && result.bytes in 1..128L * 1024 * 1024 && WebUiArchive.shaPattern.matches(result.sha)) { "Invalid Android update." }
      result
    }
  }

  fun download(release: Release): File {
    // A release code of 38 or less is treated as not newer.
    check(release.code > 38) { "PosEx is already up to date." }
    check(folder.isDirectory || folder.mkdirs()) { "Could not open update storage." }
    // Bytes land in a .part file and are renamed only after the size and hash match; the finally
    // block deletes any leftover .part file.
    val part = File(folder, release.filename + ".part")
    val target = File(folder, release.filename)
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      val bytes = request(release.filename) { body -> body.byteStream().use { input -> part.outputStream().use { DigestOutputStream(it, digest).use { output -> WebUiArchive.copyLimited(input, output, release.bytes) } } } }
      // Each byte becomes two hex digits, so byte 0x0a becomes "0a".
      val actual = digest.digest().joinToString("") { "%02x".format(it) }
      check(bytes == release.bytes && actual == release.sha) { "Android update checksum did not match." }
      check(part.renameTo(target)) { "Could not prepare the Android update." }
      try {
        verifyPackage(target, release)
      } catch (e: Exception) {
        // A renamed APK that fails the package checks is deleted before the error propagates.
        target.delete()
        throw e
      }
      // Older downloads are cleared only after the new APK passes every check.
      folder.listFiles()?.filter { it != target }?.forEach { it.delete() }
      return target
    } finally { part.delete() }
  }

  private fun verifyPackage(file: File, release: Release) {
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    val current = manager.getPackageInfo(context.packageName, flags)
    val update = manager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("Could not read the downloaded APK.")
    val code = if (Build.VERSION.SDK_INT >= 28) update.longVersionCode else update.versionCode.toLong()
    check(update.packageName == context.packageName && code == release.code.toLong() && update.versionName == release.version) { "The downloaded APK does not match this update." }
    fun Array<Signature>?.set() = this?.toSet().orEmpty()
    fun PackageInfo.signers() = if (Build.VERSION.SDK_INT >= 28) signingInfo?.apkContentsSigners else signatures
    val installed = current.signers().set()
    // An empty installed set fails, so two unreadable signer lists never count as a match.
    check(installed.isNotEmpty() && installed == update.signers().set()) { "The update is signed with a different key." }
  }

  fun installer(apk: File) = Intent(Intent.ACTION_VIEW).apply {
    setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk), "application/vnd.android.package-archive")
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  /**
   * The response closes when read returns, so read must consume the body inside the lambda.
   */
  private fun <T> request(filename: String, read: (ResponseBody) -> T): T =
    http.newCall(Request.Builder().url(site.url + "android-app/" + filename).header("Cache-Control", "no-cache").build()).execute().use { response ->
      check(response.isSuccessful) { "Android updates are unavailable. Check the selected website and try again." }
      read(response.body ?: error("Android update download is empty."))
    }
}
