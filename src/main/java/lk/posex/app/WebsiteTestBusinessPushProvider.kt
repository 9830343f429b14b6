/*
 * Provides business push handling bound to the WEBSITE_TEST site.
 */
package lk.posex.app

class WebsiteTestBusinessPushProvider : SiteBusinessPushProvider() {
    override val site = AppSite.WEBSITE_TEST
}
