/*
 * Tests RawPrintLedger over an in-memory map store. A job id writes only once, reusing it with
 * another second argument or using an invalid id throws, and a failed write is left uncertain.
 */
package lk.posex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RawPrintLedgerTest {
    private val rows = mutableMapOf<String, PrintRecord>()
    private val ledger = RawPrintLedger(object : PrintRecordStore {
        override fun get(id: String) = rows[id]
        override fun put(id: String, record: PrintRecord) { rows[id] = record }
    })

    @Test fun aJobPrintsOnce() {
        var writes = 0
        ledger.send("job-1:a.b", "f1") { writes++ }
        ledger.send("job-1:a.b", "f1") { writes++ }
        assertEquals(1, writes)
        assertThrows(IllegalStateException::class.java) { ledger.send("job-1:a.b", "f2") { writes++ } }
        assertThrows(IllegalArgumentException::class.java) { ledger.send("bad id", "f1") { writes++ } }
        assertEquals(1, writes)
    }

    @Test fun aFailedWriteIsNotRetriedBlindly() {
        assertThrows(IllegalStateException::class.java) { ledger.send("job-2", "f") { error("paper out") } }
        // The throw leaves the record uncertain, and a later send of job-2 throws instead of
        // writing.
        assertEquals("uncertain", rows["job-2"]?.state)
        assertThrows(IllegalStateException::class.java) { ledger.send("job-2", "f") {} }
    }
}
