/*
 * Holds one stored alert and derives its keys and display text. A blank businessId maps to the
 * account scope, groupKey appends the kind's category, and line joins branch and detail.
 */
package lk.posex.app

data class BusinessAlertRow(
    val site: String,
    val user: String,
    val id: Long,
    val title: String,
    val body: String,
    val kind: String = "",
    val businessId: String = "",
    val businessName: String = "",
    val branch: String = "",
    val eventAt: Long = 0L,
    val boundaryAt: Long = eventAt,
    val timezone: String = "Asia/Colombo",
    val localId: Long = 0L,
) {
    val businessKey: String get() = businessId.ifBlank { "account" }
    val businessLabel: String get() = businessName.ifBlank { if (businessId.isBlank()) "Account alerts" else "Business $businessId" }
    val scope: String get() = listOf(site, user, businessKey).joinToString("|")
    val groupKey: String get() = "$scope|${NotificationGrouping.category(kind)}"
    /**
     * Whitespace runs collapse to single spaces before trimming, and title stands in for a blank
     * body. For example, body "  paid\n  twice " gives "paid twice".
     */
    val detail: String get() = body.ifBlank { title }.replace(Regex("\\s+"), " ").trim()
    /**
     * Blank parts are dropped, so a row without a branch yields just its detail.
     */
    val line: String get() = listOf(branch, detail).filter(String::isNotBlank).joinToString(" · ")
}
