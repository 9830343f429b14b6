/*
 * Website activity bound to the WEBSITE_APP site.
 */
package lk.posex.app

class WebsiteAppActivity : WebsiteActivity() {
  override val site = AppSite.WEBSITE_APP
}
