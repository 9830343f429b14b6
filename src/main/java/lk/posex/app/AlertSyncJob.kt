/*
 * Runs push registration and a poll on one background thread per job start, then finishes the job
 * on the main thread, asking for a retry if either step threw.
 */
package lk.posex.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

open class AlertSyncJob : JobService() {
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Callbacks and main.post both run on the main thread, so a job that onStopJob has removed is
   * never finished a second time.
   */
  private val running = linkedSetOf<JobParameters>()
  internal open val site: AppSite get() = AppSite.DESKTOP_TEST

  override fun onStartJob(params: JobParameters): Boolean {
    running += params
    worker.execute {
      val alerts = BusinessAlerts(applicationContext, site)
      val pushed = runCatching { alerts.registerPush() }.isSuccess
      val polled = runCatching { alerts.poll() }.isSuccess
      main.post {
        // Reschedule when either step failed, unless the job was already stopped.
        if (running.remove(params)) jobFinished(params, !(pushed && polled))
      }
    }
    // True keeps the job open until jobFinished is called.
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    running -= params
    return false
  }

  override fun onDestroy() {
    worker.shutdownNow()
    super.onDestroy()
  }
}
