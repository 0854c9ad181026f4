// Stand-in for the WebView's own page loading, which Robolectric's WebView doesn't do: the last URL that the app
// loaded finishes when its host answers, and is a main-frame error when it doesn't.
package com.syletia.shell.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.webkit.WebViewClient
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

object WebViewHost {

    fun webView(activity: Activity): WebView =
        (activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** Does the page load of the last URL that [webView] was given, and returns that URL. */
    fun load(webView: WebView): String {
        val url = shadowOf(webView).lastLoadedUrl
        val answered = runCatching {
            (URL(url).openConnection() as HttpURLConnection).run { connectTimeout = 2000; responseCode }
        }.isSuccess
        if (answered) shadowOf(webView).webViewClient.onPageFinished(webView, url) else fail(webView, url)
        return url
    }

    /**
     * Gives the WebView a provider whose statics parse a file chooser's result as a WebView does: the picked
     * file's URI on RESULT_OK, else null. Robolectric has none, so FileChooserParams.parseResult would throw.
     */
    fun provideFileChooserResults() {
        val statics = proxy<WebViewFactoryProvider.Statics> { method, args ->
            val data = (args[1] as Intent?)?.data
            if (method.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK && data != null) arrayOf(data) else null
        }
        val provider = proxy<WebViewFactoryProvider> { method, _ -> if (method.name == "getStatics") statics else null }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    private inline fun <reified T> proxy(crossinline answer: (Method, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method, args ?: emptyArray())
        } as T

    /** A main-frame load error of [url], as the WebView reports it. */
    fun fail(webView: WebView, url: String) =
        shadowOf(webView).webViewClient.onReceivedError(webView, mainFrame(url), unreachable)

    fun mainFrame(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val unreachable = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "host did not answer"
    }
}
