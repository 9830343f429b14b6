/*
 * Plain JVM checks of Policy. Servers are reduced to an origin, and only the public host and one
 * loopback port are accepted. Each server maps to a backend key. The public default is preferred
 * only once. Phone numbers are turned into international form, and only some job states may be
 * sent.
 */
package lk.posex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    @Test fun serverAcceptsThePublicAndLoopbackOriginsOnly() {
        assertEquals("https://shopapp.example", Policy.server(" https://shopapp.example/ "))
        assertEquals("http://127.0.0.1:18100", Policy.server("http://127.0.0.1:18100/"))
        assertEquals("desktop-test", Policy.backendKey("http://localhost:18100"))
        assertEquals("bluehost", Policy.backendKey("https://shopapp.example"))
        listOf("https://shopapp.example/api", "https://other.example", "https://shopapp.example:8443", "http://127.0.0.1:18101", "http://shopapp.example")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { Policy.server(it) } }
        // Before the default has been applied, a saved loopback server is replaced; once it has
        // been applied, the saved server is kept.
        assertEquals(Policy.DEFAULT_SERVER, Policy.preferredServer("http://localhost:18100/", false))
        assertEquals("http://localhost:18100", Policy.preferredServer("http://localhost:18100", true))
    }

    @Test fun phoneNumbersBecomeInternational() {
        assertEquals("+94771234567", Policy.phone("077 123 4567"))
        assertEquals("+94771234567", Policy.phone("+94 (77) 123-4567"))
        assertEquals("+14155550100", Policy.phone("+1 415 555 0100"))
        // Each of these is too short, uses a 00 prefix, or is too long, so each gives null.
        listOf("", "1234567", "0771234", "00941234567", "1234567890123456").forEach { assertNull(it, Policy.phone(it)) }
        assertTrue(Policy.maySend(null) && Policy.maySend("prepared"))
        assertFalse(Policy.maySend("sent"))
    }
}
