/*
 * Stops a job from being printed twice. send skips an ID already recorded as sent with the same
 * fingerprint; otherwise it marks the ID uncertain, writes, then marks it sent. completed throws
 * if the ID has another fingerprint or its last attempt is uncertain.
 */
package lk.posex.app

class RawPrintLedger(private val store: PrintRecordStore) {
    fun completed(id: String, fingerprint: String): Boolean {
        require(Regex("[A-Za-z0-9_.:-]{1,128}").matches(id)) { "Invalid print request ID" }
        val record = store.get(id) ?: return false
        check(record.fingerprint == fingerprint) { "This request ID belongs to another print job" }
        check(record.state == "sent") {
            "Previous print result is uncertain. Check the printer before creating a new print request."
        }
        return true
    }

    fun send(id: String, fingerprint: String, write: () -> Unit): Unit = synchronized(writeLock) {
        if (completed(id, fingerprint)) return
        // Stays "uncertain" if the write fails, so the same request is not printed again blindly.
        store.put(id, PrintRecord(fingerprint, "uncertain"))
        write()
        store.put(id, PrintRecord(fingerprint, "sent"))
    }

    /**
     * The lock is shared by every ledger instance, so sends run one at a time even when the stores
     * differ.
     */
    companion object { private val writeLock = Any() }
}
