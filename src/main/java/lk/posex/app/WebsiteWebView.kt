package lk.posex.app

import android.content.Context
import android.webkit.WebView

/** The WebView a website screen shows; its own class keeps it apart from Capacitor's main view. */
class WebsiteWebView(context: Context) : WebView(context)
