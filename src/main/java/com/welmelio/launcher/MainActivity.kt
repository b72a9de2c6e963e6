/*
 * Sets up the launcher's only view and gives its bridge a way to answer the page. runJs reads the
 * lateinit web inside the posted block, so it must not run before onCreate has assigned it.
 */
package com.welmelio.launcher

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * The home screen: a WebView showing the page in assets, which reaches the system through
 * LauncherBridge under the name "Hearth".
 */
class MainActivity : Activity() {

    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.setBackgroundColor(getColor(R.color.bg))
        web.settings.javaScriptEnabled = true
        // The interface is added before loadUrl so that the page's scripts can find the Hearth
        // object when the first load runs.
        web.addJavascriptInterface(LauncherBridge(this), "Hearth")
        web.loadUrl("file:///android_asset/index.html")
        setContentView(web)
    }

    /** The bridge calls this from worker threads; a WebView may only be used on the UI thread. */
    fun runJs(js: String) {
        runOnUiThread { web.evaluateJavascript(js, null) }
    }
}
