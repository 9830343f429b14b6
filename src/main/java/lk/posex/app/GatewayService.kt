/*
 * The SMS gateway: a foreground service that keeps a WebSocket to the backend of its Settings and
 * sends that backend's SMS jobs through the chosen SIM. Connecting and sending run on one worker
 * thread, so connection state needs no locks; OkHttp and network callbacks only post to it. A
 * dropped connection is retried after 2 s, doubling up to 60 s, and at once when the network
 * returns. Results come back through SmsResultReceiver and SendHistory.result → report, which
 * writes and sends them on its caller's thread.
 */
package lk.posex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class GatewayService : Service() {
    private lateinit var settings: Settings
    internal val worker = Executors.newSingleThreadScheduledExecutor()
    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private var network: ConnectivityManager.NetworkCallback? = null
    @Volatile private var stopped = false
    @Volatile private var socket: WebSocket? = null
    /** The backendKey while the socket is open, else null. */
    @Volatile private var connectedTo: String? = null
    // Worker-thread state: the wait before the next attempt, and that attempt while it waits.
    private var delay = MIN_DELAY
    private var retry: ScheduledFuture<*>? = null

    companion object {
        const val CHANNEL = "gateway"
        private const val NOTIFICATION = 6
        private const val ACTION_TURN_OFF = "lk.posex.app.TURN_OFF_GATEWAY"
        private const val MIN_DELAY = 2L
        private const val MAX_DELAY = 60L
        @Volatile private var instance: GatewayService? = null

        val running: Boolean
            get() = instance != null
        val connected: Boolean
            get() = instance?.connectedTo != null
        val activeBackend: String
            get() = instance?.connectedTo.orEmpty()

        /** Sends a message to the backend of server, when the gateway is connected to it. */
        internal fun report(server: String, message: JSONObject) {
            val service = instance ?: return
            if (service.connectedTo == Policy.backendKey(server)) service.socket?.send(message.toString())
        }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = Settings(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "SMS gateway", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows while this phone sends SMS for PosEx"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
        )
        network = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = post { if (retry != null) { delay = MIN_DELAY; connect() } }
        }.also { getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(it) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_TURN_OFF) {
            GatewayRuntime.disable(this)
            return START_NOT_STICKY
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            } else {
                // Below 34 the two-argument form uses the type the manifest declares.
                startForeground(NOTIFICATION, notification())
            }
        } catch (error: RuntimeException) {
            if (error !is SecurityException && error !is IllegalStateException) throw error
            status("Android did not let the gateway start: ${error.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        // A sticky restart after the switch went off stops here.
        if (!settings.enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        post(::connect)
        return START_STICKY
    }

    private fun notification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, GatewaySettingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val turnOff = PendingIntent.getService(
            this, 0, Intent(this, GatewayService::class.java).setAction(ACTION_TURN_OFF), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_posex_notification)
            .setContentTitle("PosEx SMS gateway")
            .setContentText("Sending SMS for ${settings.label} · ${settings.simLabel}")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .setLocalOnly(true)
            .addAction(0, "Turn off", turnOff)
            .build()
    }

    /** Runs a task on the worker; after onDestroy the worker refuses it and it is dropped. */
    private fun post(task: () -> Unit) {
        runCatching { worker.execute(task) }
    }

    private fun status(text: String) {
        if (!stopped) settings.status = text
    }

    private fun connect() {
        retry?.cancel(false)
        retry = null
        if (stopped || socket != null) return
        try {
            status("Connecting…")
            Api(settings.server).verify()
            val request = Request.Builder()
                .url(settings.server.replaceFirst("http", "ws") + "/api/v1/sms-gateway/ws")
                .header("Authorization", "Bearer ${settings.token()}")
                .build()
            val opened = client.newWebSocket(request, listener)
            socket = opened
            // onDestroy may have run during verify and found no socket to close: close it here,
            // else the backend keeps a connection that takes jobs nobody sends.
            if (stopped) opened.close(1000, "Gateway off")
        } catch (error: Exception) {
            reconnect(error.message ?: "Could not reach the server")
        }
    }

    private fun reconnect(reason: String) {
        if (stopped) return
        status("Reconnecting in $delay s: $reason")
        retry = worker.schedule(Runnable { connect() }, delay, TimeUnit.SECONDS)
        delay = minOf(delay * 2, MAX_DELAY)
    }

    /** Events of an older socket than the current one are ignored. */
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = post {
            if (webSocket !== socket || stopped) return@post
            delay = MIN_DELAY
            connectedTo = settings.backendKey
            status("Connected")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = post {
            if (webSocket === socket) handle(webSocket, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post { dropped(webSocket, "closed ($code)") }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            post { dropped(webSocket, response?.let { "HTTP ${it.code}" } ?: t.message ?: "connection lost") }
    }

    private fun dropped(webSocket: WebSocket, reason: String) {
        if (webSocket !== socket) return
        socket = null
        connectedTo = null
        reconnect(reason)
    }

    private fun handle(webSocket: WebSocket, text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        val job = message.optString("job")
        if (message.optString("type") != "send" || job.isEmpty()) return
        val reply = try {
            val parts = send(job, message.optString("phone"), message.optString("message"))
            JSONObject().put("type", "accepted").put("job", job).put("parts", parts)
        } catch (error: Exception) {
            JSONObject().put("type", "rejected").put("job", job).put("error", error.message ?: "Could not send")
        }
        webSocket.send(reply.toString())
    }

    /** Hands one job's parts to the SIM and returns how many there are. */
    private fun send(job: String, rawPhone: String, text: String): Int {
        val phone = requireNotNull(Policy.phone(rawPhone)) { "Invalid phone number" }
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java).createForSubscriptionId(settings.sim)
        } else {
            @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(settings.sim)
        }
        val parts = sms.divideMessage(text)
        require(parts.size <= Policy.MAX_SMS_PARTS) { "Message is longer than ${Policy.MAX_SMS_PARTS} SMS parts" }
        SendHistory(this, settings.server).use { history ->
            require(Policy.maySend(history.state(job))) { "Already sent" }
            history.prepare(job)
            sms.sendMultipartTextMessage(phone, null, parts, results("SENT", job, parts.size), results("DELIVERED", job, parts.size))
            history.sent(job)
        }
        return parts.size
    }

    /**
     * One PendingIntent per part. The data names backend, job and part, so each is its own
     * PendingIntent (extras don't count) and never picks up another job's extras.
     */
    private fun results(action: String, job: String, count: Int) = ArrayList((0 until count).map { part ->
        val data = Uri.fromParts("posex-sms", "${settings.backendKey}/$job", part.toString())
        val intent = Intent("lk.posex.app.$action", data, this, SmsResultReceiver::class.java)
            .putExtra("job", job).putExtra("part", part).putExtra("server", settings.server)
        PendingIntent.getBroadcast(this, part, intent, PendingIntent.FLAG_IMMUTABLE)
    })

    override fun onDestroy() {
        stopped = true
        // A newer instance may already have registered itself.
        if (instance === this) instance = null
        network?.let { runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
        socket?.close(1000, "Gateway off")
        socket = null
        connectedTo = null
        worker.shutdownNow()
        super.onDestroy()
    }
}
