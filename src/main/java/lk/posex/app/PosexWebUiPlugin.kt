/*
 * Gives the web interface two Capacitor calls. update downloads a new interface bundle on a single
 * background thread and, if one arrived, hands it to the activity on the UI thread. ready passes
 * the version the page confirms to the activity. The busy flag plus the activity's own check allow
 * only one update at a time.
 */
package lk.posex.app

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@CapacitorPlugin(name = "PosexWebUi")
class PosexWebUiPlugin : Plugin() {
    private val worker = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)

    @PluginMethod
    fun update(call: PluginCall) {
        val activity = activity as MainActivity
        if (activity.uiUpdateInProgress() || !busy.compareAndSet(false, true)) {
            call.reject("A UI update is already running."); return
        }
        worker.execute {
            try {
                val downloaded = activity.webUiUpdates.download()
                activity.runOnUiThread {
                    try {
                        call.resolve(JSObject().put("updated", downloaded != null))
                        if (downloaded != null && !activity.isFinishing && !activity.isDestroyed)
                            activity.tryWebUi(downloaded)
                    } finally {
                        // The flag is cleared only after resolve and tryWebUi, so a second update
                        // cannot start while the new interface is being applied.
                        busy.set(false)
                    }
                }
            } catch (error: Exception) {
                busy.set(false)
                call.reject(error.message ?: "Could not update the ShopApp interface.")
            }
        }
    }

    @PluginMethod
    fun ready(call: PluginCall) {
        val activity = activity as MainActivity
        activity.runOnUiThread { activity.confirmWebUi(call.getString("version") ?: ""); call.resolve() }
    }

    override fun handleOnDestroy() { worker.shutdown() }
}
