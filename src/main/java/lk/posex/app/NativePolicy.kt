/*
 * Checks and cleans values used by native features: whether a URL is an app page, scope strings,
 * Bluetooth printer addresses and download file names. It also hashes a print job into a SHA-256
 * hex fingerprint. Bad scopes and addresses throw through require, while appPage returns false on
 * any parse error.
 */
package lk.posex.app

import java.net.URI
import java.security.MessageDigest

object NativePolicy {
    const val MAX_BYTES = 8 * 1024 * 1024
    const val MAX_FILE_BYTES = 64 * 1024 * 1024

    fun appPage(url: String) = runCatching {
        val u = URI(url)
        u.scheme == "https" && u.host == "test.shopapp.example" && u.port in listOf(-1, 443) &&
            u.userInfo == null && !u.path.contains('\\') &&
            u.path.split('/').none { it == "." || it == ".." } &&
            (u.path == "/" || u.path.startsWith("/test/"))
    }.getOrDefault(false)

    fun scope(value: String): String {
        require(Regex("[A-Za-z0-9_-]{1,64}:[A-Za-z0-9_-]{1,64}:[A-Za-z0-9_-]{1,64}").matches(value)) { "Sign in and select a business/branch first" }
        return value
    }

    /**
     * The zero byte keeps the printer name apart from the payload, so printer "ab" with bytes "c"
     * hashes differently from printer "a" with bytes "bc".
     */
    fun fingerprint(printer: String, bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(printer.toByteArray(Charsets.UTF_8) + byteArrayOf(0) + bytes)
            .joinToString("") { "%02x".format(it) }

    fun bluetoothPrinterAddress(value: String): String {
        val address = value.trim().uppercase()
        require(Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}").matches(address)) { "Select a paired Bluetooth printer" }
        return address
    }

    fun fileName(value: String) = value.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim(' ', '.').take(140).ifBlank { "shopapp-download.bin" }
}
