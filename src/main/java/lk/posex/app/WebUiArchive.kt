/*
 * Checks and unpacks downloaded UI update archives. Versions are three dot-separated numbers
 * compared numerically. copyLimited streams data under a byte cap. unpack extracts a zip into a
 * fresh directory and rejects unsafe or duplicate paths, too many entries, excess expanded bytes
 * or missing startup files.
 */
package lk.posex.app

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipInputStream

internal object WebUiArchive {
    /**
     * 40 MiB.
     */
    const val MAX_DOWNLOAD = 40L * 1_048_576L
    private const val MAX_EXPANDED = 80L * 1_048_576L
    private const val MAX_ENTRIES = 1_200
    private val versionPattern = "[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}".toRegex()
    val shaPattern = "[0-9a-f]{64}".toRegex()
    val releasePattern = "[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}-[0-9a-f]{64}".toRegex()

    fun validVersion(value: String) = value.matches(versionPattern)
    fun newer(candidate: String, current: String): Boolean {
        if (!validVersion(candidate) || !validVersion(current)) return false
        val c = current.split('.').map(String::toInt); val n = candidate.split('.').map(String::toInt)
        // Both versions have exactly three parts, so the indices match. For example, 1.10.0
        // against 1.9.9 differs at index 1 (10 > 9), giving true. Equal versions give false.
        for (i in c.indices) if (n[i] != c[i]) return n[i] > c[i]
        return false
    }

    fun copyLimited(input: InputStream, output: OutputStream, limit: Long, tooLarge: String = "UI update exceeds its size limit."): Long {
        var total = 0L; val buffer = ByteArray(16 * 1_024)
        while (true) {
            val read = input.read(buffer); if (read < 0) break
            // The limit is checked before writing, so the chunk that crosses it is never written.
            total += read; if (total > limit) throw IllegalStateException(tooLarge)
            output.write(buffer, 0, read)
        }
        return total
    }

    fun unpack(input: InputStream, destination: File) {
        // Fails if the directory already exists.
        check(destination.mkdir()) { "Could not prepare UI update." }
        // The trailing separator stops a sibling such as "ui2" from passing a prefix check against
        // "ui".
        val root = destination.canonicalPath + File.separator; var count = 0; var expanded = 0L
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break; if (++count > MAX_ENTRIES) throw IllegalStateException("UI update has too many files.")
                val name = entry.name
                // Directory entries are rejected; parent folders are created from file paths
                // instead.
                if (entry.isDirectory || name.isEmpty() || name.length > 240 || name.any { it == '\\' || it == ':' || it.isISOControl() } || name.split('/').any { it.isEmpty() || it == "." || it == ".." }) throw IllegalStateException("Invalid path in UI update.")
                val output = File(destination, name); val canonical = output.canonicalPath
                // exists() rejects a second entry with the same path.
                if (!canonical.startsWith(root) || output.exists()) throw IllegalStateException("Invalid or duplicate UI file.")
                val parent = output.parentFile; check(parent?.isDirectory == true || parent?.mkdirs() == true) { "Could not prepare UI files." }
                // Each entry gets only the remaining budget. For example, after 70 MiB has been
                // expanded, the next entry may expand at most 10 MiB.
                output.outputStream().use { expanded += copyLimited(zip, it, MAX_EXPANDED - expanded) }
                zip.closeEntry()
            }
        }
        if (!File(destination, "index.html").isFile || !File(destination, "version.json").isFile) {
            throw IllegalStateException("UI update is missing startup files.")
        }
    }
}
