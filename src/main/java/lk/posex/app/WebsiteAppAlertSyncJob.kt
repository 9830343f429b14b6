/*
 * Alert sync job bound to the WEBSITE_APP site.
 */
package lk.posex.app

class WebsiteAppAlertSyncJob : AlertSyncJob() {
  override val site = AppSite.WEBSITE_APP
}
