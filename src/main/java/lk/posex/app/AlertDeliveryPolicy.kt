/*
 * Decides whether a pushed alert should be delivered, and keeps a bounded set of alert ids already
 * seen.
 */
package lk.posex.app

object AlertDeliveryPolicy {
  /**
   * Every condition must hold, and expectedSite must also be one of three allowed names.
   */
  fun accepts(user: String, expectedUser: String, site: String, queueId: Long, device: String, originDevice: String, expectedSite: String = "DESKTOP_TEST"): Boolean =
    user.isNotEmpty() && user == expectedUser && site == expectedSite && expectedSite in setOf(
      "DESKTOP_TEST",
      "WEBSITE_TEST",
      "WEBSITE_APP"
    ) && queueId > 0 && !isOwnBusinessAlert(device, originDevice)

  // Keeps the 256 highest numeric ids; non-numeric ids sort as 0.
  fun remember(previous: Set<String>, id: String) =
    (previous + id).sortedBy { it.toLongOrNull() ?: 0L }.takeLast(256).toSet()
}
