/*
 * Records SMS sent and delivered results in the send history of the server named in the intent, or
 * the default server. Missing jobs, unknown actions or a rejected server are ignored.
 */
package lk.posex.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val job = intent.getStringExtra("job") ?: return
        val stage = when (intent.action) { "lk.posex.app.SENT" -> "sent"; "lk.posex.app.DELIVERED" -> "delivered"; else -> return }
        // Part defaults to -1, and success means RESULT_OK.
        runCatching { Policy.server(intent.getStringExtra("server") ?: Policy.DEFAULT_SERVER) }.getOrNull()
            ?.let { SendHistory(context, it).use { h -> h.result(job, intent.getIntExtra("part", -1), stage, resultCode == Activity.RESULT_OK, resultCode) } }
    }
}
