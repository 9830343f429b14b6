/*
 * Plain JVM checks of NativePolicy's input rules: which URLs count as the bundled app page, the
 * three-part scope format, fingerprint output, Bluetooth address normalisation and file name
 * cleanup.
 */
package lk.posex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NativePolicyTest {
    @Test fun appPageStaysOnTheBundledUi() {
        assertTrue(NativePolicy.appPage("https://test.shopapp.example/test/sales/"))
        assertTrue(NativePolicy.appPage("https://test.shopapp.example/"))
        // Each of these is refused: a path that climbs out with .., another host, plain http, and
        // a path outside the app's.
        listOf("https://test.shopapp.example/test/../admin", "https://shopapp.example/test/", "http://test.shopapp.example/test/", "https://test.shopapp.example/other")
            .forEach { assertFalse(it, NativePolicy.appPage(it)) }
    }

    @Test fun scopeNeedsUserBusinessAndBranch() {
        assertEquals("u-1:b_2:3", NativePolicy.scope("u-1:b_2:3"))
        // Each of these throws: empty, too few or too many parts, an empty part, a part with a
        // space, and a 65-character part.
        listOf("", "u:b", "u:b:c:d", "u:b:", "u:b c:3", "u:${"x".repeat(65)}:3")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { NativePolicy.scope(it) } }
    }

    @Test fun fingerprintAndBluetoothAddress() {
        val print = NativePolicy.fingerprint("s:p", byteArrayOf(1, 2))
        // The fingerprint is 64 lowercase hex characters, and changing one byte changes it.
        assertTrue(Regex("[0-9a-f]{64}").matches(print))
        assertNotEquals(print, NativePolicy.fingerprint("s:p", byteArrayOf(1, 3)))
        assertEquals("00:11:AA:BB:CC:DD", NativePolicy.bluetoothPrinterAddress(" 00:11:aa:bb:cc:dd "))
        assertThrows(IllegalArgumentException::class.java) { NativePolicy.bluetoothPrinterAddress("00:11:AA:BB:CC") }
    }

    @Test fun fileNamesAreSafe() {
        assertEquals("bill_2024_ 5.pdf", NativePolicy.fileName("bill/2024: 5.pdf"))
        // Slashes, colons, backslashes and control characters become underscores, and outer spaces
        // and dots are trimmed. When nothing is left, a fixed default name is returned.
        assertEquals("a_b_c", NativePolicy.fileName(" ..a\\b\u0001c.. "))
        assertEquals("shopapp-download.bin", NativePolicy.fileName(" . "))
    }
}
