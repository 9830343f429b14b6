/*
 * Unit tests for WebUiArchive: version comparison, name patterns, and unpacking a zip release into
 * a folder.
 */
package lk.posex.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WebUiArchiveTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun newerComparesEachNumber() {
        // Each part compares as a number, so 10 beats 9. Equal versions, two-part versions and a
        // -beta suffix are never newer.
        assertTrue(WebUiArchive.newer("1.10.0", "1.9.9"))
        assertFalse(WebUiArchive.newer("1.2.3", "1.2.3"))
        assertFalse(WebUiArchive.newer("1.2", "1.0.0"))
        assertFalse(WebUiArchive.newer("2.0.0-beta", "1.0.0"))
        // releasePattern accepts a version followed by a dash and 64 lowercase letters; shaPattern
        // rejects 64 uppercase ones.
        assertTrue(WebUiArchive.releasePattern.matches("1.2.3-${"a".repeat(64)}"))
        assertFalse(WebUiArchive.shaPattern.matches("A".repeat(64)))
    }

    @Test fun unpackKeepsFilesInsideTheRelease() {
        val good = File(folder.root, "good")
        WebUiArchive.unpack(zip("index.html" to "<p>", "version.json" to "{}", "js/app.js" to "1"), good)
        assertEquals("1", File(good, "js/app.js").readText())
        assertThrows(IllegalStateException::class.java) {
            // An entry that climbs out of the target with ../ makes unpack throw, and so does a
            // zip with no index.html.
            WebUiArchive.unpack(zip("index.html" to "", "version.json" to "{}", "../evil.js" to ""), File(folder.root, "bad"))
        }
        assertThrows(IllegalStateException::class.java) {
            WebUiArchive.unpack(zip("version.json" to "{}"), File(folder.root, "missing"))
        }
    }

    private fun zip(vararg files: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    }.toByteArray().inputStream()
}
