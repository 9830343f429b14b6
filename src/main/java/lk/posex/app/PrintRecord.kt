/*
 * Stored for each print request ID: the job fingerprint and its send state.
 */
package lk.posex.app

data class PrintRecord(val fingerprint: String, val state: String)
