/*
 * Hosts a site in a full-screen WebView, loading it from a pool of hosts supplied by
 * DomainResolver and moving to the next host whenever a main-frame load fails. onCreate stacks the
 * WebView, a centred spinner and a splash image, then configures the WebView. In coroutines it
 * picks the first responsive host, loads it and reports the install, and it also starts a periodic
 * monitor report and an update check. The fields pool, domainIndex and openPath are shared by
 * loading, failover and the link filter, so pool is set before any load. The update flow runs
 * check, dialog, download and install, and updatePrompted keeps the dialog from being shown twice.
 */
package com.syletia.shell

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that ties the result in onActivityResult back to the pending file-chooser
         * callback.
         */
        private const val FILE_CHOOSER_REQUEST = 1001
    }

    private lateinit var config: Config
    private lateinit var store: DomainPoolStore
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var splashView: android.widget.ImageView
    private lateinit var root: FrameLayout

    /**
     * Hosts in failover order, reassigned when tryNextDomain refreshes them. Entries may carry a
     * port or path, which isPoolHost strips before comparing.
     */
    private var pool: List<String> = emptyList()
    /**
     * Index into pool of the host being loaded; loadCurrentDomain returns quietly when the index
     * is out of range.
     */
    private var domainIndex = 0
    private var openPath = "/"
    /**
     * Makes hideSplash fade the splash only once, although onPageFinished fires for every page.
     */
    private var splashHidden = false

    /**
     * Pending file-chooser callback. It is set in onShowFileChooser and cleared after a value is
     * delivered in onActivityResult.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private var updatePrompted = false
    private var monitorJob: Job? = null
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        config = Config.load(this)
        store = DomainPoolStore(this)
        pool = DomainResolver.effectivePool(config, store)
        // The first launch opens config.path; once any page has finished loading
        // (markFirstOpenDone in onPageFinished), later launches open config.returnPath.
        openPath = if (store.firstOpenDone()) config.returnPath else config.path

        root = FrameLayout(this)
        webView = WebView(this)
        progress = ProgressBar(this).apply { isIndeterminate = true; visibility = View.GONE }
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(progress, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER))
        // Added last, so it draws above the WebView and spinner until hideSplash removes it.
        splashView = android.widget.ImageView(this).apply {
            setImageResource(R.drawable.splash)
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(0xFF6A1B9A.toInt())
        }
        root.addView(splashView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        configureWebView()
        registerBackHandler()

        // The refresh runs in the background, so the first load still uses the pool read above;
        // refreshed hosts reach isPoolHost and failover through effectivePool.
        if (store.isStale()) lifecycleScope.launch { DomainResolver.refreshPool(pool, config, store) }

        lifecycleScope.launch {
            // When no host answers, the first entry is tried anyway; with an empty pool chosen is
            // null, domainIndex becomes 0 and loadCurrentDomain loads nothing.
            val chosen = DomainResolver.firstAlive(pool) ?: pool.firstOrNull()
            // indexOf returns -1 when chosen is not in pool, and takeIf then falls back to index
            // 0.
            domainIndex = chosen?.let { pool.indexOf(it) }?.takeIf { it >= 0 } ?: 0
            loadCurrentDomain()
            // runCatching keeps an exception from the install report from escaping this coroutine
            // after the page load has already started.
            runCatching { ApkReporter.reportInstall(applicationContext, config, store, chosen) }
        }

        startDomainMonitor()
        checkForUpdate()
    }

    /**
     * Asks UpdateChecker using the current effective pool; a null result ends the check without
     * any dialog.
     */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            val currentPool = DomainResolver.effectivePool(config, store)
            val info = UpdateChecker.check(applicationContext, config, currentPool) ?: return@launch
            // The flag stops a second update dialog, and isFinishing avoids showing one on a
            // closing activity. Failed or permission-blocked updates reset it and check again.
            if (info.updateAvailable && !updatePrompted && !isFinishing) {
                updatePrompted = true
                showUpdateDialog(info)
            }
        }
    }

    private fun showUpdateDialog(info: UpdateChecker.UpdateInfo) {
        // Example: latestVersionName "2.1" puts " (2.1)" into the message, while a blank name adds
        // nothing.
        val version = info.latestVersionName.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        val builder = AlertDialog.Builder(this)
            .setTitle("Доступно обновление")
            .setMessage(
                if (info.mandatory) "Вышла новая версия$version. Для продолжения работы нужно обновиться."
                else "Вышла новая версия$version. Обновить сейчас?"
            )
            .setPositiveButton("Обновить") { _, _ -> startUpdate() }
            .setCancelable(!info.mandatory)
        // A mandatory update cannot be cancelled and gets no negative button, so the only way out
        // of that dialog is the update button.
        if (!info.mandatory) builder.setNegativeButton("Позже", null)
        builder.show()
    }

    private fun startUpdate() {
        // Kept in progressDialog so onDestroy can dismiss it if the activity goes away during the
        // download.
        val dialog = buildProgressDialog("Готовим обновление…")
        progressDialog = dialog
        dialog.show()
        lifecycleScope.launch {
            val currentPool = DomainResolver.effectivePool(config, store)
            val result = ApkInstaller.prepareAndDownload(applicationContext, config, currentPool)
            // Dismissed before the branch, so every result, including failure, leaves no spinner
            // behind.
            dialog.dismiss()
            when (result) {
                is ApkInstaller.Result.Ready -> ApkInstaller.install(applicationContext, result.apk)
                is ApkInstaller.Result.NeedsPermission -> {
                    Toast.makeText(this@MainActivity,
                        "Разрешите установку из этого приложения и нажмите «Обновить» снова",
                        Toast.LENGTH_LONG).show()
                    ApkInstaller.openInstallPermissionSettings(applicationContext)
                    // The user grants permission in settings and then taps update again, as the
                    // toast asks, in the dialog that the new check shows.
                    updatePrompted = false
                    checkForUpdate()
                }
                is ApkInstaller.Result.Failed -> {
                    Toast.makeText(this@MainActivity,
                        "Не удалось подготовить обновление, попробуйте позже",
                        Toast.LENGTH_LONG).show()
                    updatePrompted = false
                    checkForUpdate()
                }
            }
        }
    }

    /**
     * Builds a non-cancellable dialog with a spinner and the message side by side. Padding and
     * margin are converted from dp, e.g. 24 dp at density 2.0 becomes 48 px.
     */
    private fun buildProgressDialog(message: String): AlertDialog {
        val ctx = this
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(
                (24 * resources.displayMetrics.density).toInt(),
                (24 * resources.displayMetrics.density).toInt(),
                (24 * resources.displayMetrics.density).toInt(),
                (24 * resources.displayMetrics.density).toInt()
            )
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(ProgressBar(ctx))
            addView(TextView(ctx).apply {
                text = message
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { leftMargin = (16 * resources.displayMetrics.density).toInt() }
            })
        }
        return AlertDialog.Builder(ctx)
            .setView(layout)
            .setCancelable(false)
            .create()
    }

    private fun startDomainMonitor() {
        // A zero or negative interval falls back to 300 seconds, a report every five minutes.
        val intervalSec = config.monitorIntervalSec.takeIf { it > 0 } ?: 300L
        monitorJob = lifecycleScope.launch {
            // isActive ends the loop once monitorJob is cancelled in onDestroy or the lifecycle
            // scope closes.
            while (isActive) {
                // A failed report is swallowed here, so the delay still runs and the next report
                // comes one interval later.
                runCatching {
                    val currentPool = DomainResolver.effectivePool(config, store)
                    ApkReporter.reportMonitor(applicationContext, config, store, currentPool)
                }
                delay(intervalSec * 1000L)
            }
        }
    }

    override fun onDestroy() {
        monitorJob?.cancel()
        // Destroying the activity cancels a running update download before it can close its dialog.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // This yields e.g. "<default agent> SyletiaApp/12". It ends in "/0" when the version
            // lookup fails.
            userAgentString = "$userAgentString SyletiaApp/${appVersionCode()}"
        }
        // Page scripts in this WebView can reach WebAppBridge under the name SyletiaApp.
        webView.addJavascriptInterface(WebAppBridge(this, webView), "SyletiaApp")

        webView.webViewClient = object : WebViewClient() {
            // Only http and https URLs whose host is in the pool stay in the WebView (returning
            // false lets it load). Every other URL, any other scheme included, is sent to an
            // external app with ACTION_VIEW; if that throws, the link is dropped silently.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val scheme = uri.scheme ?: ""
                return if ((scheme == "http" || scheme == "https") && isPoolHost(uri.host)) {
                    false
                } else {
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                    true
                }
            }
            // Runs for each finished page, so both calls here repeat on every load; hideSplash
            // guards itself with splashHidden.
            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
                hideSplash()
                store.markFirstOpenDone()
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame errors trigger failover; failed sub-resources such as images
                // leave the current host in place.
                if (request.isForMainFrame) tryNextDomain()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A still-pending callback is first answered with null before the new one replaces
                // it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                return try {
                    startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST)
                    true
                } catch (e: Exception) {
                    // Clearing the callback and returning false tells the WebView that no chooser
                    // was shown.
                    fileChooserCallback = null
                    false
                }
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second full-screen request while one is showing is turned down at once through
                // its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                root.addView(view, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The WebView stays hidden while the custom view covers root; onHideCustomView
                // makes it visible again.
                webView.visibility = View.GONE
                applyImmersive(true)
            }

            override fun onHideCustomView() {
                customView?.let { root.removeView(it) }
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.visibility = View.VISIBLE
                applyImmersive(false)
            }
        }
    }

    private fun hideSplash() {
        if (splashHidden) return
        splashHidden = true
        // Fades over 280 ms, then removes the splash from root so it no longer sits above the
        // page.
        splashView.animate()
            .alpha(0f)
            .setDuration(280)
            .withEndAction { (splashView.parent as? FrameLayout)?.removeView(splashView) }
            .start()
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // A cancelled pick or missing data passes null to the callback.
            val results = if (resultCode == Activity.RESULT_OK && data != null)
                WebChromeClient.FileChooserParams.parseResult(resultCode, data) else null
            fileChooserCallback?.onReceiveValue(results)
            fileChooserCallback = null
        }
    }

    private fun applyImmersive(on: Boolean) {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (on) {
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Compares host against both the pool in use and the latest effective pool, so hosts added by
     * a background refresh also stay in the WebView. Example: entry "a.example:8443/app" reduces
     * to "a.example" and matches host "A.EXAMPLE" because case is ignored.
     */
    private fun isPoolHost(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        return (pool + DomainResolver.effectivePool(config, store)).any {
            it.substringBefore('/').substringBefore(':').equals(host, ignoreCase = true)
        }
    }

    /**
     * Any failure of the package lookup yields 0.
     */
    private fun appVersionCode(): Long =
        runCatching { packageManager.getPackageInfo(packageName, 0).longVersionCode }.getOrDefault(0L)

    private fun loadCurrentDomain() {
        // Returns without loading or showing the spinner when the pool is empty or the index is
        // out of range.
        val host = pool.getOrNull(domainIndex) ?: return
        progress.visibility = View.VISIBLE
        webView.loadUrl("https://$host$openPath")
    }

    private fun tryNextDomain() {
        // Moves to the next host; after the last one it refreshes the pool, rereads it and starts
        // again from index 0, so each failed pass through all hosts ends in another refresh.
        if (domainIndex + 1 < pool.size) { domainIndex++; loadCurrentDomain() }
        else lifecycleScope.launch {
            DomainResolver.refreshPool(pool, config, store)
            pool = DomainResolver.effectivePool(config, store)
            domainIndex = 0
            loadCurrentDomain()
        }
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView history and closes the activity only when there is
                // nothing to go back to.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }
}
