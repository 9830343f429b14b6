/*
 * Builds a settings screen in code: a vertical root holding a toolbar column and a content column.
 * The content column can be wrapped in a ScrollView that fills the height left under the toolbar.
 * Callers create the layout, add a title row to the toolbar, then add cards, text, values and
 * buttons. Each helper attaches the view it builds to its parent at once and returns it. Sizes are
 * given in dp and converted with the display density, and cards and buttons share rounded-shape
 * backgrounds. When enabled, window insets become root padding, so nothing sits under the system
 * bars, display cutouts or the keyboard.
 */
package lk.posex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal class AppSettingsLayout(
    private val context: Context,
    scrollable: Boolean = true,
    accent: Int? = null,
    applySystemInsets: Boolean = true
) {
    /**
     * A null accent falls back to R.color.accent; this colour fills only primary buttons.
     */
    private val accentColor = accent ?: context.getColor(R.color.accent)
    // Dark text on light accents, white text otherwise.
    private val onAccent = if (ColorUtils.calculateLuminance(accentColor) > .35) -0xeaeaeb else Color.WHITE

    val root = column().apply {
        setBackgroundColor(context.getColor(R.color.background))
    }
    private val toolbar = column()
    /**
     * Padding is added only in scrollable mode, so non-scrollable content runs edge to edge unless
     * the caller pads it.
     */
    val content = column().apply {
        if (scrollable) setPadding(dp(16), dp(4), dp(16), dp(16))
    }

    init {
        // The toolbar is added outside the ScrollView, so it stays fixed at the top while the
        // content scrolls.
        root.addView(toolbar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // A height of 0 with weight 1 makes the body take all the height the toolbar leaves.
        root.addView(
            if (scrollable) {
                ScrollView(context).apply {
                    // This stretches short content to at least the viewport height, so it does not
                    // shrink to its children.
                    isFillViewport = true
                    addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
            } else content,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )
        if (applySystemInsets) {
            // Only the root is padded, and the insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
                        or WindowInsetsCompat.Type.ime()
                )
                // The combined types give the largest inset on each edge, so with a 48px
                // navigation bar and an 800px keyboard the bottom padding is 800px.
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
    }

    /**
     * The result is truncated toward zero: 16dp at density 2.75 gives 44px, and 1dp at density
     * 0.75 gives 0.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Fills with a 16dp corner radius; border adds a 1dp stroke in R.color.border.
     */
    private fun shape(color: Int, border: Boolean = false) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(16).toFloat()
        if (border) setStroke(dp(1), context.getColor(R.color.border))
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Each call appends a new row to the toolbar: the back button on the left, then the caption
     * with weight 1, which takes the remaining width.
     */
    fun title(caption: String, back: () -> Unit) =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(6), dp(12), dp(6))
            toolbar.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            toolbarButton(this, "‹", "Back", back)
            addView(
                label(caption, 20f, bold = true).apply {
                    setPadding(dp(10), 0, dp(8), 0)
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            )
        }

    /**
     * The button wraps its content, and description becomes its accessibility text, defaulting to
     * the caption.
     */
    fun toolbarButton(
        parent: LinearLayout,
        caption: String,
        description: String = caption,
        action: () -> Unit
    ) {
        val view = makeButton(caption, primary = false, action)
        view.contentDescription = description
        parent.addView(view, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    /**
     * Adds a bordered surface-coloured column to content with a 12dp top gap, writes the bold
     * heading, and returns the card so callers can add rows inside it.
     */
    fun card(title: String) = column().apply {
        setPadding(dp(16), dp(12), dp(16), dp(16))
        background = shape(context.getColor(R.color.surface), true)
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) }
        content.addView(this, params)
        text(this, title, 17f, bold = true)
    }

    private fun label(value: String, size: Float, muted: Boolean = false, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(if (muted) R.color.muted else R.color.text))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /**
     * Full-width label with 4dp vertical padding, appended to parent and returned. topMargin adds
     * the 12dp gap cards use; polite makes screen readers announce later changes of the text.
     */
    fun text(parent: LinearLayout, value: String, size: Float = 14f, muted: Boolean = false, bold: Boolean = false,
             topMargin: Boolean = false, polite: Boolean = false) =
        label(value, size, muted, bold).apply {
            setPadding(0, dp(4), 0, dp(4))
            if (polite) accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { if (topMargin) this.topMargin = dp(12) })
        }

    /**
     * Writes a muted name line above a bold value line and returns the value view, so callers can
     * update it later.
     */
    fun value(parent: LinearLayout, name: String, value: String): TextView {
        text(parent, name, muted = true)
        return text(parent, value, bold = true)
    }

    /**
     * The 48dp minimum width and height keep small captions such as the back arrow large enough to
     * tap. Primary buttons use the accent fill with onAccent text, and others use accent_soft with
     * the normal text colour. Ripples draw in the border colour over the rounded fill.
     */
    private fun makeButton(caption: String, primary: Boolean, action: () -> Unit) =
        Button(context).apply {
            text = caption
            textSize = 14f
            isAllCaps = false
            minimumHeight = dp(48)
            minimumWidth = dp(48)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            setTextColor(if (primary) onAccent else context.getColor(R.color.text))
            background = RippleDrawable(
                ColorStateList.valueOf(context.getColor(R.color.border)),
                shape(
                    if (primary) accentColor else context.getColor(R.color.accent_soft),
                    border = false
                ),
                null
            )
            setOnClickListener { action() }
        }

    /**
     * Full-width button with an 8dp top gap, appended to parent and returned.
     */
    fun button(parent: LinearLayout, caption: String, primary: Boolean = false, action: () -> Unit) =
        makeButton(caption, primary, action).also {
            val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
            parent.addView(it, params)
        }
}
