/*
 * Runs the alert sync job for the WEBSITE_TEST site configuration.
 */
package lk.posex.app

class WebsiteTestAlertSyncJob : AlertSyncJob() {
    override val site = AppSite.WEBSITE_TEST
}
