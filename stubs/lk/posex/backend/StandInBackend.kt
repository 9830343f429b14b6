// A stand-in for the POS backend, which can't be had here. It serves what the app uses of it, with
// real state: the SMS-gateway API (info, pairing, login, gateway APK, the job WebSocket), the
// business-alert inbox and push registration, and each site's version.json (the version of the web
// UI last published to it, 404 before any), web-UI release and Android-update files. Under
// /stand-in/ (loopback listener only) it does what the POS web UI does: create users, pairing
// codes, SMS jobs and alerts, list SMS jobs, publish releases, switch push.
// It listens on http://127.0.0.1:18100 and https://127.0.0.1:443 (hosts test.shopapp.example and
// shopapp.example) with a certificate it makes itself.
// Start: main class lk.posex.backend.StandInBackendKt with `serve <dir>` (`certs <dir>` only writes
// <dir>/server.p12, <dir>/truststore.p12 and <dir>/hosts), or in-process StandInBackend(dir).start().
// Point a client JVM at it: -Djavax.net.ssl.trustStore=<dir>/truststore.p12
// -Djavax.net.ssl.trustStorePassword=changeit -Djdk.net.hosts.file=<dir>/hosts
package lk.posex.backend

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.*
import java.security.cert.X509Certificate
import java.util.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.withLock
import okhttp3.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.*
import okhttp3.mockwebserver.Dispatcher
import okhttp3.tls.*
import okio.Buffer
import org.json.*

data class User(val id: String, val username: String, val token: String)

/** state: queued, sent_to_phone, accepted, sent (every part sent), delivered (every part), failed or rejected. */
data class SmsJob(
    val job: String, val phone: String, val message: String, val state: String, val deviceId: String? = null,
    val parts: Int? = null, val statuses: List<Map<String, Any>> = emptyList(), val error: String? = null,
)

data class PushRegistration(val token: String, val deviceId: String, val site: String, val userId: String)

/** The password of server.p12 and truststore.p12. */
const val STORE_PASSWORD = "changeit"
val SITES = setOf("DESKTOP_TEST", "WEBSITE_TEST", "WEBSITE_APP")
private val HOSTS = listOf("test.shopapp.example", "shopapp.example")
private const val APK_TYPE = "application/vnd.android.package-archive"

class StandInBackend(private val dir: File) : Closeable {
    private class Account(val id: String, val username: String, val password: String)
    private class Pairing(val business: String, val branch: String, val timezone: String, var used: Boolean = false)
    private class Inbox(val userId: String, val site: String, val businessId: Long?)
    private class Alert(val id: Long, val userId: String, val site: String, val businessId: String?,
                        val createdAtMs: Long, val fields: Map<String, String>)
    private class Published(val file: String, val bytes: ByteArray, val manifest: String)
    private class Failure(val status: Int, message: String) : Exception(message)

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val random = SecureRandom()
    private val accounts = mutableListOf<Account>()
    private val userTokens = mutableMapOf<String, String>()          // access token -> user id
    private val codes = mutableMapOf<String, Pairing>()
    private val devices = mutableMapOf<String, String>()             // device token -> device id
    private val sockets = linkedMapOf<String, WebSocket>()           // device id -> socket, newest last
    private val jobs = linkedMapOf<String, SmsJob>()
    private val inboxes = mutableMapOf<String, Inbox>()              // alerts token -> inbox
    private val alerts = mutableListOf<Alert>()
    private val registrations = linkedMapOf<String, PushRegistration>() // push token -> registration
    private val servers = mutableListOf<MockWebServer>()
    private var ui: Published? = null
    private var apk: Published? = null

    @Volatile var pushAvailable = true

    fun start(): StandInBackend {
        val tls = writeTrust(dir)
        try {
            for ((port, secure) in listOf(18100 to false, 443 to true)) {
                val server = MockWebServer()
                server.dispatcher = router
                server.protocols = listOf(Protocol.HTTP_1_1)
                if (secure) server.useHttps(tls.sslSocketFactory(), false)
                servers += server
                server.start(InetAddress.getByName("127.0.0.1"), port)
            }
        } catch (error: Exception) {
            close()
            throw error
        }
        return this
    }

    override fun close() {
        lock.withLock { sockets.values.toList() }.forEach { it.close(1001, "Backend stopping") }
        servers.forEach { runCatching { it.shutdown() } }
        servers.clear()
    }

    // What the POS web UI does on the real system.

    fun createUser(username: String, password: String): User = lock.withLock {
        require(username.isNotBlank() && password.isNotEmpty()) { "A username and password are needed." }
        require(accounts.none { it.username == username }) { "User $username already exists." }
        val account = Account((accounts.size + 1).toString(), username, password)
        accounts += account
        User(account.id, username, issueUserToken(account.id))
    }

    fun createPairingCode(businessName: String, branchName: String, timezone: String = "Asia/Colombo"): String =
        lock.withLock {
            val alphabet = ('A'..'Z') + ('0'..'9')
            var code: String
            do code = (1..8).map { alphabet[random.nextInt(alphabet.size)] }.joinToString("") while (code in codes)
            codes[code] = Pairing(businessName, branchName, timezone)
            code
        }

    /** Sent at once to the newest connected paired device, else to the first one that connects. */
    fun queueSms(phone: String, message: String): String = lock.withLock {
        require(phone.isNotBlank() && message.isNotEmpty()) { "A phone number and a message are needed." }
        val job = SmsJob(UUID.randomUUID().toString(), phone, message, "queued")
        jobs[job.job] = job
        sockets.entries.lastOrNull()?.let { (device, socket) -> dispatch(job, device, socket) }
        changed.signalAll()
        job.job
    }

    fun smsJobs(): List<SmsJob> = lock.withLock { jobs.values.toList() }

    fun awaitSmsState(job: String, state: String, timeoutMs: Long = 5000): SmsJob {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        return lock.withLock {
            var current = jobs[job] ?: throw IllegalArgumentException("Unknown SMS job $job.")
            while (current.state != state && deadline - System.nanoTime() > 0) {
                changed.awaitNanos(deadline - System.nanoTime())
                current = jobs.getValue(job)
            }
            check(current.state == state) { "SMS job $job is ${current.state}, not $state, after $timeoutMs ms." }
            current
        }
    }

    fun queueAlert(
        user: User, site: String, title: String, body: String, type: String = "sales", businessId: String? = null,
        businessName: String = "", branchName: String = "", originDeviceId: String = "",
        businessTimezone: String = "Asia/Colombo",
    ): Long = lock.withLock {
        require(accounts.any { it.id == user.id }) { "Unknown user ${user.id}." }
        require(site in SITES) { "The site must be one of $SITES." }
        val alert = Alert((alerts.lastOrNull()?.id ?: 0L) + 1, user.id, site, businessId?.takeIf { it.isNotBlank() },
            System.currentTimeMillis(), mapOf("title" to title, "body" to body, "notification_type" to type,
                "business_name" to businessName, "branch_name" to branchName,
                "business_timezone" to businessTimezone, "origin_device_id" to originDeviceId))
        alerts += alert
        alert.id
    }

    fun pushRegistrations(): List<PushRegistration> = lock.withLock { registrations.values.toList() }

    /** Zips the files (adding version.json when absent) as the release build would. */
    fun publishUi(version: String, files: Map<String, ByteArray>, minimumAppVersionCode: Int = 1) {
        val content = files.toSortedMap()
        content.putIfAbsent("version.json", obj("version" to version).toString().toByteArray())
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            content.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes); out.closeEntry() }
        }
        publishUiZip(version, zip.toByteArray(), minimumAppVersionCode)
    }

    fun publishUiZip(version: String, zip: ByteArray, minimumAppVersionCode: Int = 1) {
        val sha = sha256(zip)
        val manifest = obj("version" to version, "sha256" to sha, "size_bytes" to zip.size,
            "minimum_app_version_code" to minimumAppVersionCode)
        lock.withLock { ui = Published("ui-$version-$sha.zip", zip, manifest.toString()) }
    }

    /** Also what /api/v1/sms-gateway/android-apk serves. */
    fun publishApk(version: String, versionCode: Int, bytes: ByteArray) {
        val manifest = obj("application_id" to "lk.posex.app", "version" to version, "version_code" to versionCode,
            "size_bytes" to bytes.size, "sha256" to sha256(bytes))
        lock.withLock { apk = Published("PosEx-$version.apk", bytes, manifest.toString()) }
    }

    // HTTP: both listeners share this dispatcher; the TLS handshake tells them apart.

    private val router = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            route(request)
        } catch (failure: Failure) {
            detail(failure.status, failure.message.orEmpty())
        } catch (error: IllegalArgumentException) {
            detail(422, error.message ?: "Invalid request.")
        } catch (error: JSONException) {
            detail(422, "Send a JSON object: ${error.message}")
        } catch (error: Exception) {
            detail(500, error.toString())
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = "http://stand-in${request.path ?: "/"}".toHttpUrl()
        val secure = request.handshake != null
        val call = "${request.method} ${url.encodedPath}"
        return when {
            url.encodedPath.startsWith("/api/") -> api(call, url, request)
            url.encodedPath.startsWith("/stand-in/") && !secure -> standIn(call, url, request)
            secure && request.method == "GET" -> site(host(request), url.encodedPath)
            else -> null
        } ?: fail(404, "Not found.")
    }

    private fun api(call: String, url: HttpUrl, request: RecordedRequest): MockResponse? = when (call) {
        "GET /api/v1/sms-gateway/info" -> ok(obj("protocol" to 1, "websocket_protocol" to 2,
            "runtime" to if (host(request) == "shopapp.example") "bluehost" else "desktop-test"))
        "POST /api/v1/sms-gateway/pair/claim" -> claim(json(request).optString("code"))
        "POST /api/v1/auth/login" -> login(form(request.body.readUtf8()))
        "GET /api/v1/sms-gateway/android-apk" -> {
            userOf(request)
            val apk = lock.withLock { apk } ?: fail(404, "No gateway APK has been published.")
            bytes(apk.bytes, APK_TYPE).setHeader("Content-Disposition", "attachment; filename=\"${apk.file}\"")
        }
        "GET /api/v1/sms-gateway/ws" -> {
            val device = lock.withLock { devices[bearer(request)] } ?: fail(401, "Pair this phone again.")
            if (!request.getHeader("Upgrade").equals("websocket", true)) fail(400, "A WebSocket upgrade is needed.")
            MockResponse().withWebSocketUpgrade(Gateway(device))
        }
        "POST /api/v1/notifications/android-inbox/enable" -> enable(userOf(request), json(request))
        "POST /api/v1/notifications/android-inbox/push" -> registerPush(inboxOf(request), json(request))
        "POST /api/v1/notifications/android-inbox/push/disable" -> {
            val inbox = inboxOf(request)
            val body = json(request)
            ok(obj("disabled" to lock.withLock {
                val found = registrations[body.optString("token")]
                found != null && found.userId == inbox.userId && found.site == body.optString("site") &&
                    registrations.remove(found.token) != null
            }))
        }
        "GET /api/v1/notifications/android-inbox" ->
            inbox(inboxOf(request), number(url, "after"), number(url, "since_ms"))
        else -> null
    }

    private fun claim(raw: String): MockResponse = lock.withLock {
        val pairing = codes[raw.uppercase().filter { it.isLetterOrDigit() }]
            ?: fail(404, "This pairing code is not valid.")
        if (pairing.used) fail(400, "This pairing code was already used.")
        pairing.used = true
        val device = "gw-" + secret(6)
        val token = "d_" + secret(24)
        devices[token] = device
        ok(obj("device_token" to token, "device" to obj("id" to device), "context" to obj(
            "business_name" to pairing.business, "branch_name" to pairing.branch, "timezone" to pairing.timezone)))
    }

    private fun login(form: Map<String, String>): MockResponse = lock.withLock {
        if (form["username"] == null || form["password"] == null) fail(422, "username and password are required.")
        val account = accounts.firstOrNull { it.username == form["username"] && it.password == form["password"] }
            ?: fail(401, "Incorrect username or password.")
        ok(obj("access_token" to issueUserToken(account.id), "token_type" to "bearer"))
    }

    private fun enable(userId: String, body: JSONObject): MockResponse {
        val site = body.optString("site")
        require(site in SITES) { "The site must be one of $SITES." }
        val businessId = if (body.isNull("business_id")) null
            else body.get("business_id").toString().toLongOrNull() ?: fail(422, "business_id must be a number.")
        return lock.withLock {
            val token = "a_" + secret(24)
            inboxes[token] = Inbox(userId, site, businessId)
            // The cursor is the newest alert now, so only alerts queued after enabling are delivered.
            ok(obj("token" to token, "user_id" to userId, "business_id" to businessId,
                "cursor" to (alerts.lastOrNull()?.id ?: 0L), "server_time_ms" to System.currentTimeMillis()))
        }
    }

    private fun registerPush(inbox: Inbox, body: JSONObject): MockResponse {
        if (!pushAvailable) fail(503, "Push delivery is not available.")
        val token = body.optString("token")
        val device = body.optString("device_id")
        require(token.isNotBlank() && device.isNotBlank()) { "A push token and device_id are needed." }
        if (body.optString("site") != inbox.site) fail(400, "The site does not match these alerts.")
        lock.withLock { registrations[token] = PushRegistration(token, device, inbox.site, inbox.userId) }
        return ok(obj("server_time_ms" to System.currentTimeMillis()))
    }

    /** The user's alerts for the site (and business, when both are known) after the cursor, oldest first. */
    private fun inbox(inbox: Inbox, after: Long, since: Long): MockResponse = lock.withLock {
        val items = alerts.filter {
            it.userId == inbox.userId && it.site == inbox.site && it.id > after && it.createdAtMs >= since &&
                (inbox.businessId == null || it.businessId == null || it.businessId == inbox.businessId.toString())
        }.take(100).map { alert ->
            obj("id" to alert.id, "queue_id" to alert.id, "business_id" to alert.businessId,
                "created_at_ms" to alert.createdAtMs).apply { alert.fields.forEach { (key, value) -> put(key, value) } }
        }
        ok(obj("alerts" to JSONArray(items)))
    }

    /** Site files: test.shopapp.example/test/, shopapp.example/test/ and shopapp.example/app/. */
    private fun site(host: String, path: String): MockResponse? {
        val prefix = (if (host == HOSTS[0]) listOf("/test/") else if (host == HOSTS[1]) listOf("/test/", "/app/")
            else emptyList()).firstOrNull { path.startsWith(it) } ?: return null
        val file = path.removePrefix(prefix)
        val (ui, apk) = lock.withLock { this.ui to this.apk }
        val uiHere = host == HOSTS[0]
        return when {
            file == "version.json" ->
                ok(obj("version" to JSONObject(ui?.manifest ?: fail(404, "No UI release is published.")).getString("version")))
            file == "android-app/manifest-release.json" ->
                ok(apk?.manifest ?: fail(404, "No Android release is published."))
            apk != null && file == "android-app/${apk.file}" -> bytes(apk.bytes, APK_TYPE)
            uiHere && file == "android-ui/manifest.json" -> ok(ui?.manifest ?: fail(404, "No UI release is published."))
            uiHere && ui != null && file == "android-ui/${ui.file}" -> bytes(ui.bytes, "application/zip")
            else -> null
        }
    }

    private fun standIn(call: String, url: HttpUrl, request: RecordedRequest): MockResponse? = when (call) {
        "POST /stand-in/users" -> json(request).let {
            val user = createUser(it.optString("username"), it.optString("password"))
            ok(obj("id" to user.id, "username" to user.username, "token" to user.token))
        }
        "POST /stand-in/pairing-codes" -> json(request).let {
            ok(obj("code" to createPairingCode(it.optString("business_name"), it.optString("branch_name"),
                it.optString("timezone", "Asia/Colombo"))))
        }
        "POST /stand-in/sms" ->
            json(request).let { ok(obj("job" to queueSms(it.optString("phone"), it.optString("message")))) }
        "GET /stand-in/sms" -> ok(obj("jobs" to JSONArray(smsJobs().map {
            obj("job" to it.job, "phone" to it.phone, "message" to it.message, "state" to it.state,
                "device_id" to it.deviceId, "parts" to it.parts, "error" to it.error,
                "statuses" to JSONArray(it.statuses.map(::JSONObject)))
        })))
        "POST /stand-in/alerts" -> json(request).let {
            val account = lock.withLock { accounts.firstOrNull { a -> a.id == it.optString("user_id") } }
                ?: fail(404, "Unknown user.")
            ok(obj("id" to queueAlert(User(account.id, account.username, ""), it.optString("site"),
                it.optString("title"), it.optString("body"), it.optString("notification_type", "sales"),
                it.optString("business_id").takeUnless { id -> id == "null" }, it.optString("business_name"),
                it.optString("branch_name"), it.optString("origin_device_id"),
                it.optString("business_timezone", "Asia/Colombo"))))
        }
        // JSON {version, files: {name: text}, minimum_app_version_code}, or a zip body with
        // ?version=&minimum_app_version_code=.
        "POST /stand-in/ui" -> {
            if (request.getHeader("Content-Type").orEmpty().startsWith("application/json")) {
                val body = json(request)
                val files = body.optJSONObject("files") ?: JSONObject()
                val content = files.keys().asSequence().associateWith { files.getString(it).toByteArray() }
                publishUi(body.getString("version"), content, body.optInt("minimum_app_version_code", 1))
            } else {
                publishUiZip(url.queryParameter("version") ?: fail(422, "Give ?version= with the zip as body."),
                    request.body.readByteArray(), number(url, "minimum_app_version_code").toInt().coerceAtLeast(1))
            }
            ok(lock.withLock { ui!!.manifest })
        }
        // The APK as body, with ?version=&version_code=.
        "POST /stand-in/apk" -> {
            val version = url.queryParameter("version")
            val code = url.queryParameter("version_code")?.toIntOrNull()
            if (version == null || code == null) fail(422, "Give ?version=&version_code= with the APK as body.")
            publishApk(version, code, request.body.readByteArray())
            ok(lock.withLock { apk!!.manifest })
        }
        // {available} switches push registration on or off; both methods show the registrations.
        "POST /stand-in/push", "GET /stand-in/push" -> {
            if (request.method == "POST") pushAvailable = json(request).getBoolean("available")
            ok(obj("available" to pushAvailable, "registrations" to JSONArray(pushRegistrations().map {
                obj("token" to it.token, "device_id" to it.deviceId, "site" to it.site, "user_id" to it.userId)
            })))
        }
        else -> null
    }

    // The gateway WebSocket, protocol 2: "send" out; "accepted", "status" and "rejected" back.

    private inner class Gateway(private val device: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = connected(device, webSocket)
        override fun onMessage(webSocket: WebSocket, text: String) = reported(device, text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
            webSocket.close(1000, null).let { disconnected(device, webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = disconnected(device, webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            disconnected(device, webSocket)
    }

    private fun connected(device: String, socket: WebSocket) = lock.withLock {
        val previous = sockets.remove(device)
        sockets[device] = socket
        previous?.close(1000, "Replaced by a newer connection")
        // Jobs this device got but never answered go again; the phone's send history skips repeats.
        jobs.values.filter { it.state == "queued" || (it.state == "sent_to_phone" && it.deviceId == device) }
            .forEach { dispatch(it, device, socket) }
        changed.signalAll()
    }

    private fun disconnected(device: String, socket: WebSocket) = lock.withLock {
        if (sockets[device] !== socket) return@withLock
        sockets.remove(device)
        jobs.values.filter { it.state == "sent_to_phone" && it.deviceId == device }
            .forEach { jobs[it.job] = it.copy(state = "queued", deviceId = null) }
        sockets.entries.lastOrNull()?.let { (other, otherSocket) ->
            jobs.values.filter { it.state == "queued" }.forEach { dispatch(it, other, otherSocket) }
        }
        changed.signalAll()
    }

    private fun dispatch(job: SmsJob, device: String, socket: WebSocket) {
        val frame = obj("type" to "send", "job" to job.job, "phone" to job.phone, "message" to job.message)
        if (socket.send(frame.toString())) jobs[job.job] = job.copy(state = "sent_to_phone", deviceId = device)
    }

    private fun reported(device: String, text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        lock.withLock {
            val job = jobs[message.optString("job")]?.takeIf { it.deviceId == device } ?: return
            jobs[job.job] = when (message.optString("type")) {
                "accepted" -> if (job.state != "sent_to_phone") return
                    else progress(job.copy(state = "accepted", parts = message.optInt("parts", 1)))
                "rejected" -> if (job.state != "sent_to_phone") return
                    else job.copy(state = "rejected", error = message.optString("error", "Rejected by the phone"))
                "status" -> {
                    val stage = message.optString("stage")
                    if (stage !in setOf("sent", "delivered") || job.state in setOf("queued", "rejected")) return
                    progress(job.copy(statuses = job.statuses + mapOf("part" to message.optInt("part"),
                        "stage" to stage, "ok" to message.optBoolean("ok"), "code" to message.optInt("code"))))
                }
                else -> return
            }
            changed.signalAll()
        }
    }

    private fun progress(job: SmsJob): SmsJob {
        val parts = job.parts ?: return job
        fun every(stage: String) =
            job.statuses.filter { it["stage"] == stage && it["ok"] == true }.map { it["part"] }.toSet().size >= parts
        val state = when {
            job.statuses.any { it["ok"] == false } -> "failed"
            every("delivered") -> "delivered"
            every("sent") -> "sent"
            else -> "accepted"
        }
        return job.copy(state = state)
    }

    // Helpers.
    private fun secret(bytes: Int) = hex(ByteArray(bytes).also(random::nextBytes))
    private fun issueUserToken(userId: String): String = ("u_" + secret(24)).also { userTokens[it] = userId }
    private fun host(request: RecordedRequest) = request.getHeader("Host").orEmpty().substringBefore(':').lowercase()
    private fun bearer(request: RecordedRequest): String = request.getHeader("Authorization").orEmpty()
        .let { if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else "" }
    private fun userOf(request: RecordedRequest): String =
        lock.withLock { userTokens[bearer(request)] } ?: fail(401, "Sign in again.")
    private fun inboxOf(request: RecordedRequest): Inbox =
        lock.withLock { inboxes[bearer(request)] } ?: fail(401, "Turn business alerts on again.")
    private fun json(request: RecordedRequest): JSONObject =
        request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
    private fun number(url: HttpUrl, name: String): Long = url.queryParameter(name).let {
        if (it.isNullOrEmpty()) 0L else it.toLongOrNull() ?: fail(422, "$name must be a number.")
    }
    private fun fail(status: Int, detail: String): Nothing = throw Failure(status, detail)
    private fun ok(json: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
    private fun detail(status: Int, detail: String) = ok(obj("detail" to detail)).setResponseCode(status)
    private fun bytes(data: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))
}

private fun obj(vararg pairs: Pair<String, Any?>) =
    JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

/**
 * Makes, when absent or expiring, a root CA and a certificate it signs for both site hosts, localhost and
 * 127.0.0.1, and writes dir/server.p12, dir/truststore.p12 and dir/hosts. Returns what the https listener serves.
 */
fun writeTrust(dir: File): HandshakeCertificates {
    val serverFile = File(dir, "server.p12")
    val trustFile = File(dir, "truststore.p12")
    val hostsFile = File(dir, "hosts")
    if (trustFile.isFile && hostsFile.isFile) loadServer(serverFile)?.let { return it }
    check(dir.isDirectory || dir.mkdirs()) { "Could not create $dir." }
    val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in backend root CA")
        .duration(3650, TimeUnit.DAYS).build()
    val server = HeldCertificate.Builder().commonName(HOSTS[0])
        .apply { (HOSTS + "localhost" + "127.0.0.1").forEach { addSubjectAlternativeName(it) } }
        .duration(825, TimeUnit.DAYS).signedBy(root).build()
    fun save(file: File, fill: KeyStore.() -> Unit) = KeyStore.getInstance("PKCS12").run {
        load(null, null)
        fill()
        file.outputStream().use { store(it, STORE_PASSWORD.toCharArray()) }
    }
    save(trustFile) { setCertificateEntry("stand-in-root", root.certificate) }
    hostsFile.writeText("127.0.0.1 localhost ${HOSTS.joinToString(" ")}\n")
    // Written last: a readable server.p12 means the set is complete.
    save(serverFile) {
        val chain = arrayOf(server.certificate, root.certificate)
        setKeyEntry("server", server.keyPair.private, STORE_PASSWORD.toCharArray(), chain)
    }
    return HandshakeCertificates.Builder().heldCertificate(server, root.certificate).build()
}

private fun loadServer(file: File): HandshakeCertificates? = runCatching {
    val store = KeyStore.getInstance("PKCS12")
    file.inputStream().use { store.load(it, STORE_PASSWORD.toCharArray()) }
    val key = store.getKey("server", STORE_PASSWORD.toCharArray()) as PrivateKey
    val chain = store.getCertificateChain("server").map { it as X509Certificate }
    chain[0].checkValidity(Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)))
    HandshakeCertificates.Builder()
        .heldCertificate(HeldCertificate(KeyPair(chain[0].publicKey, key), chain[0]), *chain.drop(1).toTypedArray())
        .build()
}.getOrNull()

/** `certs <dir>` writes the certificate files; `serve <dir>` does that, then serves until killed. */
fun main(args: Array<String>) {
    val dir = File(args.getOrNull(1) ?: "target/stand-in")
    when (args.firstOrNull()) {
        "certs" -> writeTrust(dir).also { println("Stand-in certificates are in ${dir.absolutePath}") }
        "serve" -> {
            val backend = StandInBackend(dir).start()
            Runtime.getRuntime().addShutdownHook(Thread { backend.close() })
            println("Stand-in backend: http://127.0.0.1:18100, https://test.shopapp.example, https://shopapp.example")
            CountDownLatch(1).await()
        }
        else -> System.err.println("Usage: certs <dir> | serve <dir>").also { kotlin.system.exitProcess(2) }
    }
}
