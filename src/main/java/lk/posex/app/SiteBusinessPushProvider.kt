/*
 * Forwards each call to BusinessPushBridge with alerts for the application context and the
 * overridable site, and returns an empty bundle.
 */
package lk.posex.app

import android.os.Bundle

open class SiteBusinessPushProvider : PrivatePushProvider() {
    internal open val site: AppSite = AppSite.DESKTOP_TEST

    override fun handle(method: String, arg: String?, extras: Bundle?): Bundle {
        BusinessPushBridge.handle(BusinessAlerts(context!!.applicationContext, site), method, arg, extras)
        return Bundle.EMPTY
    }
}
