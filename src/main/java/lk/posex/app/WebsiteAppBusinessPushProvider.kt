/*
 * Business push provider bound to the WEBSITE_APP site.
 */
package lk.posex.app

class WebsiteAppBusinessPushProvider : SiteBusinessPushProvider() {
  override val site = AppSite.WEBSITE_APP
}
