/*
 * Runs the shared website activity against the WEBSITE_TEST site.
 */
package lk.posex.app

class WebsiteTestActivity : WebsiteActivity() {
    override val site = AppSite.WEBSITE_TEST
}
