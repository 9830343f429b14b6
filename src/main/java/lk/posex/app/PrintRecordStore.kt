/*
 * Storage that keeps print records by request ID for RawPrintLedger.
 */
package lk.posex.app

interface PrintRecordStore {
    fun get(id: String): PrintRecord?
    fun put(id: String, record: PrintRecord)
}
