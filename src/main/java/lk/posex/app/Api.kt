/*
 * Sends JSON-returning HTTP calls to one backend origin. Each call goes through request, which
 * accepts only paths under the instance's allowed prefix, adds the bearer credential when one is
 * set, and turns non-2xx replies into ApiException. login runs verify against the gateway info
 * endpoint first, then posts form-encoded credentials and returns the access token.
 */
package lk.posex.app

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

class Api private constructor(
    private val origin: String,
    private val credential: String,
    private val allowedPath: String
) {
    constructor(origin: String, credential: String = "") :
        this(Policy.server(origin), credential, "/api/v1/")

    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        form: String? = null,
    ): JSONObject {
        // A path outside the prefix fails with IllegalArgumentException before any connection
        // opens; alerts limits an instance to paths starting with ALERTS_PATH.
        require(path.startsWith(allowedPath))
        val url = origin + path
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            // A 3xx reply is not followed, so it falls into the error branch and raises
            // ApiException.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (credential.isNotEmpty()) {
                setRequestProperty("Authorization", "Bearer $credential")
            }
        }
        try {
            if (body != null || form != null) {
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    if (form == null) "application/json" else "application/x-www-form-urlencoded",
                )
                connection.outputStream.use { it.write((form ?: body.toString()).toByteArray()) }
            }
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, so text falls back to an empty string.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A reply that is not a JSON object, including an empty one, becomes an empty
            // JSONObject.
            val response = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (responseCode !in 200..299) {
                throw ApiException(
                    responseCode,
                    response.optString("detail", "Server returned HTTP $responseCode").take(300),
                )
            }
            return response
        } finally {
            connection.disconnect()
        }
    }

    fun verify() {
        val info = request("/api/v1/sms-gateway/info")
        check(
            Policy.acceptsRuntime(origin, info.optString("runtime")) &&
                info.optInt("protocol") == 1 &&
                info.optInt("websocket_protocol") == 2
        ) { "The selected backend needs a compatible SMS Gateway update." }
    }

    fun login(username: String, password: String): String {
        verify()
        val response = request(
            "/api/v1/auth/login",
            "POST",
            form = "username=${encode(username)}&password=${encode(password)}",
        )
        // Throws JSONException if a 2xx reply lacks access_token.
        return response.getString("access_token")
    }

    companion object {
        const val ALERTS_PATH = "/api/v1/notifications/android-inbox"
        const val APK_PATH = "/api/v1/sms-gateway/android-apk"
        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

        internal fun alerts(site: AppSite, credential: String): Api =
            Api(site.origin, credential, ALERTS_PATH)
    }
}
