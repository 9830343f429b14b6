/*
 * Holds the newest alert of a group with its count and rows.
 */
package lk.posex.app

data class BusinessAlertGroup(
    val latest: BusinessAlertRow,
    val count: Int,
    val rows: List<BusinessAlertRow>,
) {
    val key: String get() = latest.groupKey
    val label: String get() = NotificationGrouping.label(latest.kind)
}
