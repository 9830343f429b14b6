/*
 * Builds, entirely in code, a settings screen that pairs the phone with a backend by code, picks
 * the sending SIM, switches the background gateway on and off and shows readiness checks. show()
 * discards and rebuilds the whole view tree from the current Settings, keeping only the typed code
 * and the scroll position. refreshStatus() updates the live labels, switch, selector and readiness
 * rows in place. While the screen is resumed, a main-thread ticker reruns refreshStatus every 1.5
 * seconds and rebuilds when the paired device id changes. Pairing runs on a single background
 * thread and reports back through runOnUiThread, and busy blocks other buttons meanwhile.
 */
package lk.posex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GatewaySettingsActivity : Activity() {
    /**
     * Replaced in onResume when a fresh read shows a different backendKey, so every later check
     * reads the new values.
     */
    private lateinit var settings: Settings
    private lateinit var content: LinearLayout
    /**
     * Points at the ScrollView of the latest show() call, so scroll positions are read from the
     * tree on screen.
     */
    private var scroll: ScrollView? = null
    /**
     * True only while a pairing request is in flight; button() ignores every tap until the worker
     * callback clears it.
     */
    private var busy = false
    private var codeField: EditText? = null
    private var connection: TextView? = null
    private var activity: TextView? = null
    private var enabledSwitch: Switch? = null
    private var selector: Spinner? = null
    private var reconnect: Button? = null
    /**
     * Set around programmatic isChecked changes so the switch listener does not treat a status
     * refresh as a user toggle.
     */
    private var updatingSwitch = false
    /**
     * Holds the pairing code between rebuilds and across saved state, because show() throws away
     * the EditText.
     */
    private var codeDraft = ""
    /**
     * The deviceId the current tree was built for; the ticker compares it with settings.deviceId
     * to detect pairing changes made elsewhere.
     */
    private var renderedDevice = ""
    /**
     * Restored after each rebuild by a posted scrollTo; reset to 0 after pairing or unpairing so
     * the new layout starts at the top.
     */
    private var savedScroll = 0
    /**
     * Callbacks registered by checkRow for the current tree; show() clears them before building
     * new rows so stale views are never updated.
     */
    private val readiness = mutableListOf<() -> Unit>()
    /**
     * A single thread, so pairing requests run one at a time in submission order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Self-rescheduling loop on the main looper: each run posts itself again 1500 ms later until
     * onPause removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (renderedDevice != settings.deviceId) show()
            refreshStatus()
            handler.postDelayed(this, 1500)
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 18 at density 2.75 gives 49.5, stored as 49.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        settings = Settings(this)
        // A draft and scroll position saved before recreation are used by the first show() in
        // onResume.
        codeDraft = state?.getString("code") ?: ""
        savedScroll = state?.getInt("scroll") ?: 0
    }

    override fun onResume() {
        super.onResume()
        // Reads settings again on every resume; only a changed backendKey swaps the object and
        // discards the typed code, so an old code is never sent to a different backend.
        val next = Settings(this)
        if (next.backendKey != settings.backendKey) {
            settings = next
            codeDraft = ""
            codeField?.setText("")
            renderedDevice = ""
        }
        show()
        if (settings.enabled && !GatewayService.running) GatewayRuntime.resume(this)
        // Removing first keeps a single ticker chain even if a post from an earlier resume is
        // still queued.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    override fun onPause() {
        // Keeps the position so the rebuild in the next onResume can scroll back to it.
        savedScroll = scroll?.scrollY ?: savedScroll
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    /**
     * Stops new work; a pairing task already running still finishes, and its UI callbacks check
     * isDestroyed before touching views.
     */
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }

    override fun onSaveInstanceState(state: Bundle) {
        // Prefers the live field text and falls back to the draft when the gateway card is shown
        // and no field exists.
        state.putString("code", codeField?.text?.toString() ?: codeDraft)
        state.putInt("scroll", scroll?.scrollY ?: savedScroll)
        super.onSaveInstanceState(state)
    }

    /**
     * Rounded 18dp background used by cards, buttons and the code field; bordered adds a 1dp
     * outline.
     */
    private fun shape(colorValue: Int, bordered: Boolean = false): GradientDrawable {
        return GradientDrawable().apply {
            setColor(getColor(colorValue))
            cornerRadius = dp(18).toFloat()
            if (bordered) setStroke(dp(1), getColor(R.color.border))
        }
    }

    private fun text(parent: LinearLayout, value: String, size: Float = 15f, muted: Boolean = false, bold: Boolean = false): TextView {
        val view = TextView(this)
        view.text = value
        view.textSize = size
        view.setTextColor(getColor(if (muted) R.color.muted else R.color.text))
        if (bold) view.setTypeface(view.typeface, android.graphics.Typeface.BOLD)
        view.setPadding(0, dp(4), 0, dp(4))
        // The text spans the parent width and wraps its own height.
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return view
    }

    /**
     * Appends a bordered panel with a bold title to content, so cards appear in the order they are
     * created.
     */
    private fun card(title: String): LinearLayout {
        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(dp(18), dp(16), dp(18), dp(18))
        panel.background = shape(R.color.surface, true)
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.topMargin = dp(14)
        content.addView(panel, params)
        text(panel, title, 18f, bold = true)
        return panel
    }

    private fun button(parent: LinearLayout, label: String, primary: Boolean = false, action: () -> Unit): Button {
        val output = Button(this)
        output.text = label
        output.isAllCaps = false
        output.minHeight = dp(50)
        output.textSize = 14f
        output.setPadding(dp(14), dp(10), dp(14), dp(10))
        output.setTextColor(getColor(if (primary) R.color.on_accent else R.color.accent))
        output.background = RippleDrawable(
            ColorStateList.valueOf(getColor(R.color.border)),
            shape(if (primary) R.color.accent else R.color.accent_soft),
            null
        )
        // A failed action is shown as a message instead of crashing the screen.
        output.setOnClickListener {
            // Taps during pairing are dropped rather than queued.
            if (busy) return@setOnClickListener
            // Exceptions from require() in pair() or enableGateway() end up here, and their
            // message becomes the toast text.
            runCatching(action).onFailure {
                Toast.makeText(this, it.message ?: "Could not open this setting", Toast.LENGTH_LONG).show()
                refreshStatus()
            }
        }
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.topMargin = dp(10)
        parent.addView(output, params)
        return output
    }

    /**
     * Adds a title and a status label, and registers a closure that rechecks the condition on
     * every refreshStatus, about every 1.5 s while resumed.
     */
    private fun checkRow(parent: LinearLayout, title: String, good: String, needed: String, check: () -> Boolean) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = dp(52)
        row.setPadding(0, dp(6), 0, dp(6))
        // Weight 1 with zero width lets the title take the space left after the status label,
        // which is capped at 130dp.
        text(row, title, 14f, false).apply { setPadding(0, 0, dp(12), 0); layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) }
        val status = TextView(this)
        status.textSize = 13f
        status.gravity = Gravity.END
        status.maxWidth = dp(130)
        status.setTypeface(status.typeface, android.graphics.Typeface.BOLD)
        row.addView(status, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        parent.addView(row)
        readiness += {
            val ok = check()
            status.text = if (ok) good else needed
            status.setTextColor(getColor(if (ok) R.color.success else R.color.warning))
        }
    }

    private fun openAppSettings() = startActivity(
        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
    )

    /**
     * The lint rule is suppressed because this screen asks directly to be exempted from battery
     * optimization.
     */
    @SuppressLint("BatteryLife")
    private fun disableOptimization() {
        // Already exempt: nothing to open.
        if (GatewayRuntime.batteryExempt(this)) return
        // Tries the direct per-app request first, then the general exemption list, then the app
        // details page, each when the one before has no handler.
        try {
            startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            try {
                startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
            } catch (_: Exception) { openAppSettings() }
        }
    }

    /**
     * Manual steps for the vendor's own sleeping-app lists, which the readiness checks do not
     * cover.
     */
    private fun samsungGuide() {
        AlertDialog.Builder(this)
            .setTitle("Keep the gateway awake")
            .setMessage(
                "On Samsung:\n\n" +
                    "Settings → Battery → Background usage limits → Never auto sleeping apps (or Never sleeping apps). Add PosEx.\n\n" +
                    "Also open Apps → PosEx → Battery and choose Unrestricted if available.\n\n" +
                    "The app checks Android battery optimization above. Samsung's sleeping list must be checked in Settings."
            )
            .setNegativeButton("Close", null)
            .setPositiveButton("Open battery settings") { _, _ ->
                try { startActivity(Intent("android.intent.action.POWER_USAGE_SUMMARY")) }
                catch (_: Exception) { openAppSettings() }
            }.show()
    }

    private fun refreshStatus() {
        // Checks run in order, so a disabled gateway always shows the pairing or off text, and
        // Connected needs the service connected to this same backendKey. Example: enabled and
        // connected to another backend while running gives Connecting automatically.
        connection?.text = when {
            !settings.enabled -> if (settings.deviceId.isEmpty()) "Pair your phone" else "Gateway off"
            GatewayService.connected && GatewayService.activeBackend == settings.backendKey -> "Connected"
            GatewayService.running -> "Connecting automatically"
            else -> "Needs attention"
        }
        // Green only with Connected: enabled and connected to this same backendKey.
        connection?.setTextColor(getColor(if (settings.enabled && GatewayService.connected && GatewayService.activeBackend == settings.backendKey) R.color.success else R.color.text))
        activity?.text = settings.status
        updatingSwitch = true
        enabledSwitch?.isChecked = settings.enabled
        updatingSwitch = false
        // SIM choice is locked while the gateway is enabled, which matches the message telling
        // users to turn it off to change SIM.
        selector?.isEnabled = !settings.enabled
        // The manual reconnect appears only when the gateway is enabled and GatewayService.running
        // is false.
        reconnect?.visibility = if (settings.enabled && !GatewayService.running) View.VISIBLE else View.GONE
        readiness.forEach { it() }
    }

    private fun pair() {
        // Normalises the input, e.g. "ab12-cd 34" becomes "AB12CD34", so dashes, spaces and case
        // do not matter.
        val code = codeField!!.text.toString().uppercase(Locale.ROOT).replace("-", "").replace(" ", "")
        // A wrong length throws IllegalArgumentException, which button() turns into a toast before
        // any network call.
        require(code.length == 8) { "Enter the eight-character code from POSEX" }
        busy = true
        settings.status = "Pairing…"
        refreshStatus()
        worker.execute {
            try {
                // From here on the block runs on the worker thread; a failed verify, request or
                // missing JSON key jumps to the catch below.
                val api = Api(settings.server)
                api.verify()
                val response = api.request("/api/v1/sms-gateway/pair/claim", "POST", JSONObject().put("code", code))
                val context = response.getJSONObject("context")
                settings.pair(
                    response.getString("device_token"),
                    response.getJSONObject("device").getString("id"),
                    context.getString("business_name") + " / " + context.getString("branch_name"),
                    context.optString("timezone", "Asia/Colombo")
                )
                settings.status = "Paired. Select a SIM, then enable the gateway."
                // After success the draft is dropped and the screen rebuilt from the top, so the
                // gateway card replaces the pairing card once deviceId and token are set.
                runOnUiThread { if (!isDestroyed) { busy = false; codeDraft = ""; codeField?.setText(""); savedScroll = 0; show() } }
            } catch (error: Exception) {
                settings.status = error.message ?: "Pairing failed"
                // The error text is already stored in settings.status, so refreshing the labels is
                // enough to show it.
                runOnUiThread { if (!isDestroyed) { busy = false; refreshStatus() } }
            }
        }
    }

    /**
     * Called from the switch listener; any exception here is shown as a toast and refreshStatus
     * then resets the switch to settings.enabled.
     */
    private fun enableGateway(subscriptions: List<SubscriptionInfo>) {
        require(GatewayRuntime.permitted(this)) { "Allow SMS and Phone permissions first" }
        // The spinner index maps straight into subscriptions; with no SIMs the placeholder row at
        // position 0 finds nothing and the enable attempt fails.
        val sim = subscriptions.getOrNull(selector?.selectedItemPosition ?: -1)
            ?: throw IllegalArgumentException("Insert an active SIM and select it first")
        settings.sim = sim.subscriptionId
        settings.simLabel = "SIM ${sim.simSlotIndex + 1} · ${sim.displayName}"
        // The SIM id and label are stored before enabled is set and GatewayRuntime.resume is
        // called.
        settings.enabled = true
        settings.status = "Starting background gateway…"
        GatewayRuntime.resume(this)
    }

    private fun show() {
        // Takes the typed code from the old field before its reference is dropped.
        codeDraft = codeField?.text?.toString() ?: codeDraft
        // Drops references to the previous tree so refreshStatus and saved state only touch views
        // built below.
        codeField = null; enabledSwitch = null; selector = null; reconnect = null; readiness.clear()
        renderedDevice = settings.deviceId
        val outer = ScrollView(this)
        outer.isFillViewport = true
        outer.setBackgroundColor(getColor(R.color.background))
        // Pads the scroll view by system bars, display cutout and keyboard on API 30+, and by the
        // system window insets on older versions, then returns the insets unchanged.
        outer.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cutout = WindowInsets.Type.displayCutout()
                val types = WindowInsets.Type.systemBars() or cutout or WindowInsets.Type.ime()
                val padding = insets.getInsets(types)
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
            } else {
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
            }
            insets
        }
        scroll = outer
        val center = FrameLayout(this)
        content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(dp(18), dp(20), dp(18), dp(28))
        center.addView(
            content,
            FrameLayout.LayoutParams(
                if (resources.configuration.screenWidthDp > 680) dp(620) else MATCH_PARENT, WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
        )
        outer.addView(center)
        setContentView(outer)
        // Asks for insets again now that the new tree replaced the old one, so the padding is
        // applied to it.
        outer.requestApplyInsets()

        text(content, "SMS Gateway · 1.0.7", 25f, bold = true).setTextColor(getColor(R.color.accent))
        text(content, "Your business phone  ·  Test app", 13f, muted = true)
        // When this screen is the task root, the main screen is started first, so finishing leaves
        // the app with a screen.
        button(content, "Back to POSEX") { if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java)); finish() }

        val status = card("Connection")
        connection = text(status, "Checking…", 25f, bold = true)
        if (settings.deviceId.isNotEmpty()) text(status, settings.label, bold = true)
        activity = text(status, settings.status, 14f, muted = true)
        text(status, settings.server, 13f, muted = true)

        // The gateway card needs both a device id and a token; otherwise the pairing card is built
        // instead.
        if (settings.deviceId.isNotEmpty() && settings.token().isNotEmpty()) {
            val gateway = card("Background gateway")
            // SIMs are listed only with READ_PHONE_STATE granted; a failing or null lookup becomes
            // an empty list.
            val sims = if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                runCatching { getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList }.getOrNull().orEmpty()
            else emptyList()
            text(gateway, "Sending SIM", 14f, bold = true)
            selector = Spinner(this).apply {
                adapter = ArrayAdapter(
                    this@GatewaySettingsActivity, android.R.layout.simple_spinner_dropdown_item,
                    sims.map { "SIM ${it.simSlotIndex + 1} · ${it.displayName}" }.ifEmpty { listOf("Insert SIM and allow Phone permission") }
                )
                minimumHeight = dp(52)
                isEnabled = !settings.enabled
                val index = sims.indexOfFirst { it.subscriptionId == settings.sim }
                // With no match the spinner stays on position 0; with the gateway off, the initial
                // selection callback then saves that first SIM.
                if (index >= 0) setSelection(index)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, itemId: Long) {
                        // Ignored while enabled, so a rebuild cannot change the SIM in use.
                        if (settings.enabled) return
                        sims.getOrNull(position)?.let {
                            settings.sim = it.subscriptionId
                            settings.simLabel = "SIM ${it.simSlotIndex + 1} · ${it.displayName}"
                        }
                    }
                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            gateway.addView(selector, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Also shown when Phone permission is missing, since the SIM list is then empty.
            if (settings.enabled && sims.none { it.subscriptionId == settings.sim })
                text(gateway, "Saved SIM is unavailable. Turn the gateway off, check the SIM, then select it again.", 14f, muted = true).setTextColor(getColor(R.color.warning))
            enabledSwitch = Switch(this).apply {
                text = "Enable gateway"
                textSize = 17f
                minHeight = dp(56)
                isChecked = settings.enabled
                setTextColor(getColor(R.color.text))
                setPadding(0, dp(8), 0, dp(8))
                setOnCheckedChangeListener { _, checked ->
                    if (updatingSwitch) return@setOnCheckedChangeListener
                    runCatching { if (checked) enableGateway(sims) else GatewayRuntime.disable(this@GatewaySettingsActivity) }
                        .onFailure { Toast.makeText(this@GatewaySettingsActivity, it.message, Toast.LENGTH_LONG).show() }
                    // Resyncs the switch with settings.enabled, so a failed enable snaps it back
                    // to off.
                    refreshStatus()
                }
            }
            gateway.addView(enabledSwitch, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            text(gateway, "Keeps running when you close this screen. Starts automatically after a phone restart and reconnects when your network returns.", 14f, muted = true)
            text(gateway, "Turn the gateway off to change SIM. The notification also has a Turn off button.", 13f, muted = true)
            // Shown only when the gateway is enabled but not running; refreshStatus controls its
            // visibility.
            reconnect = button(gateway, "Reconnect now", true) { GatewayRuntime.resume(this); refreshStatus() }
        } else {
            val pairing = card("Pair this phone")
            text(pairing, "In PosEx, open Settings → SMS Gateway and create a pairing code.", muted = true)
            codeField = EditText(this).apply {
                hint = "8-character pairing code"
                contentDescription = "Pairing code"
                minHeight = dp(54)
                textSize = 18f
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                // Allows up to 12 characters so dashes and spaces fit; pair() then strips them and
                // checks for exactly 8.
                filters = arrayOf(InputFilter.LengthFilter(12))
                isSingleLine = true
                // Restores the draft kept across rebuilds and recreation.
                setText(codeDraft)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = shape(R.color.background, true)
                setTextColor(getColor(R.color.text))
                setHintTextColor(getColor(R.color.muted))
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            pairing.addView(codeField, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
            button(pairing, "Pair with POSEX", true) { pair() }
        }

        val readinessPanel = card("Ready for background use")
        // Each row's check runs on every refreshStatus, so a permission granted in system settings
        // shows up within one tick.
        checkRow(readinessPanel, "SMS and SIM permissions", "Allowed", "Allow access") { GatewayRuntime.permitted(this) }
        checkRow(readinessPanel, "Status notification", "Allowed", "Allow access") { GatewayRuntime.notificationsAllowed(this) }
        checkRow(readinessPanel, "Battery optimization", "Disabled · ready", "Enabled · change") { GatewayRuntime.batteryExempt(this) }
        checkRow(readinessPanel, "Background use", "Not restricted", "Restricted") { !GatewayRuntime.backgroundRestricted(this) }
        checkRow(readinessPanel, "Background mobile data", "Allowed", "Data saver limit") { !GatewayRuntime.dataRestricted(this) }
        // Whether this button exists is decided at build time; onRequestPermissionsResult rebuilds
        // the screen so it goes away once granted.
        if (!GatewayRuntime.permitted(this) || !GatewayRuntime.notificationsAllowed(this)) button(readinessPanel, "Allow permissions", true) {
            val permissions = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions do
            // not request it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions += Manifest.permission.POST_NOTIFICATIONS
            val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            // When no permission is listed as missing but a check still failed, the app details
            // page is opened instead. The request code 100 must match the one checked in
            // onRequestPermissionsResult.
            if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 100) else openAppSettings()
        }.also {
            text(readinessPanel, "Samsung blocked SMS? App info → ⋮ → Allow restricted settings, then Permissions → SMS → Allow.", 13f, muted = true)
        }
        if (!GatewayRuntime.batteryExempt(this)) button(readinessPanel, "Disable battery optimization", true) { disableOptimization() }
        button(readinessPanel, "Open app settings") { openAppSettings() }
        button(readinessPanel, "Quiet notification settings") {
            // Opens this app's settings for the notification channel with id "gateway", falling
            // back to the app details page.
            try { startActivity(Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", packageName).putExtra("android.provider.extra.CHANNEL_ID", "gateway")) }
            catch (_: Exception) { openAppSettings() }
        }
        text(readinessPanel, "The connection notification is silent. To hide its top-bar icon but keep it in the pull-down panel, use Minimize or Hide silent notification icons in phone settings if available. Android controls this option.", 13f, muted = true)
        // Shown only when GatewayRuntime.dataRestricted was true at build time.
        if (GatewayRuntime.dataRestricted(this)) button(readinessPanel, "Allow background mobile data") {
            try { startActivity(Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", Uri.parse("package:$packageName"))) }
            catch (_: Exception) { openAppSettings() }
        }
        if (Build.MANUFACTURER.equals("samsung", true)) button(readinessPanel, "Samsung never-sleep settings") { samsungGuide() }
        // Power save mode is read only during the build, so this note appears or goes away on the
        // next rebuild.
        if (getSystemService(PowerManager::class.java).isPowerSaveMode)
            text(readinessPanel, "Power saving is on. It can delay the connection; turn it off in Battery settings for this gateway phone.", 13f, muted = true)
        text(readinessPanel, "An always-connected gateway uses more battery. Keep this phone charged and online. Android Force stop requires opening the app again.", 13f, muted = true)

        // Same condition as the gateway card, so removing the pairing is offered only once paired.
        if (settings.deviceId.isNotEmpty() && settings.token().isNotEmpty()) {
            val manage = card("Manage in POSEX")
            text(manage, "Send test messages, bills and bulk SMS from POSEX → Settings → SMS Gateway.", 14f, muted = true)
            button(manage, "Remove pairing") {
                AlertDialog.Builder(this)
                    .setTitle("Remove pairing from this phone?")
                    .setMessage("Also disconnect this phone in POSEX SMS Gateway settings before creating a replacement code.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove") { _, _ ->
                        GatewayRuntime.disable(this@GatewaySettingsActivity); settings.unpair(); settings.status = "Enter a new pairing code"
                        savedScroll = 0; show()
                    }.show()
            }
        }
        // Fills the new labels and readiness rows right away instead of waiting for the next tick.
        refreshStatus()
        // Posted so the scroll runs after layout, when the content height can hold savedScroll.
        outer.post { outer.scrollTo(0, savedScroll) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        if (requestCode == 100) {
            // Rebuilds so the permission rows and buttons reflect the user's choice.
            show()
            if (settings.enabled && !GatewayService.running) GatewayRuntime.resume(this)
        }
    }
}
