package com.syletia.shell

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity

/**
 * The page's `window.SyletiaApp`. JavaScript calls arrive off the UI thread, so UI work goes through webView.post.
 */
class WebAppBridge(private val activity: ComponentActivity, private val webView: WebView) {

    @JavascriptInterface
    fun deviceId(): String = DomainPoolStore(activity).deviceId()

    @JavascriptInterface
    fun openExternal(url: String) {
        webView.post { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    }

    @JavascriptInterface
    fun back() {
        webView.post { activity.onBackPressedDispatcher.onBackPressed() }
    }
}
