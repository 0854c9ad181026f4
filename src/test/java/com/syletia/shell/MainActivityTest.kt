package com.syletia.shell

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import androidx.appcompat.app.AlertDialog
import com.syletia.shell.stubs.Backend
import com.syletia.shell.stubs.WebViewHost
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val config = Config.load(app)
    private val store = DomainPoolStore(app)
    private val live = config.domains.first()
    private val dead = "localhost:" + ServerSocket(0).use { it.localPort }
    private val apk = File("target/app.ap_")
    private lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend(live.substringAfter(':').toInt(), listOf(live), 5, versionCode = 1, apk = apk)
    }

    @After
    fun stopBackend() = backend.stop()

    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The backend records a report before it answers: lets the app's coroutine take the answer. */
    private fun letAnswerArrive() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun loaded(activity: Activity) = shadowOf(WebViewHost.webView(activity)).lastLoadedUrl

    /** This install's reports, leaving out any that an earlier test's activity still had under way. */
    private fun ours(reports: List<JSONObject>) = reports.filter { it.getString("deviceId") == store.deviceId() }

    private fun startedActivity(): Intent {
        var intent: Intent? = null
        idleUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun opensFirstAliveDomainThenReturnPathOnLaterLaunches() {
        store.save(listOf(dead, live), config.poolVersion)
        val first = launch()
        idleUntil { loaded(first) != null }
        val webView = WebViewHost.webView(first)
        assertEquals("https://$live/", WebViewHost.load(webView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, (webView.parent as ViewGroup).childCount) // the splash faded out
        assertTrue(store.firstOpenDone())

        val later = launch()
        idleUntil { loaded(later) != null }
        assertEquals("https://$live/home", loaded(later))
    }

    @Test
    fun mainFrameErrorMovesToNextDomainAndRefreshesPoolAfterLast() {
        store.save(listOf(live, dead), config.poolVersion)
        val activity = launch()
        val webView = WebViewHost.webView(activity)
        idleUntil { loaded(activity) == "https://$live/" }
        WebViewHost.fail(webView, "https://$live/")
        assertEquals("https://$dead/", loaded(activity))
        WebViewHost.load(webView)
        idleUntil { loaded(activity) == "https://$live/" }
        assertEquals(listOf(live), store.savedDomains())
        assertEquals(5, store.savedVersion())
    }

    @Test
    fun stalePoolIsRefreshedAtStart() {
        backend.domains = listOf(live, dead)
        launch()
        idleUntil { store.savedVersion() == 5L }
        assertEquals(listOf(live, dead), store.savedDomains())
    }

    @Test
    fun effectivePoolIsSavedPoolUnlessEmptyOrOlderThanBuiltIn() {
        assertEquals(config.domains, DomainResolver.effectivePool(config, store))
        store.save(listOf(dead), config.poolVersion - 1)
        assertEquals(config.domains, DomainResolver.effectivePool(config, store))
        store.save(listOf(dead), config.poolVersion)
        assertEquals(listOf(dead), DomainResolver.effectivePool(config, store))
    }

    @Test
    fun installReportGoesOnceAndAgainAfterBackendRefusedIt() {
        backend.refuseReports = true
        launch()
        idleUntil { ours(backend.installs).size == 1 }
        letAnswerArrive()
        assertFalse(store.installReported())

        backend.refuseReports = false
        launch()
        idleUntil { store.installReported() }
        assertEquals(store.installId(), ours(backend.installs).last().getString("installId"))

        val third = launch()
        idleUntil { loaded(third) != null }
        assertEquals(2, ours(backend.installs).size)
    }

    @Test
    fun domainMonitorReportsEachEntryAtStartAndEveryInterval() {
        store.save(listOf(dead, live), config.poolVersion)
        launch()
        idleUntil { ours(backend.domainReports).size == 1 }
        val domains = ours(backend.domainReports)[0].getJSONArray("domains")
        assertEquals(dead, domains.getJSONObject(0).getString("domain"))
        assertFalse(domains.getJSONObject(0).getBoolean("alive"))
        assertTrue(domains.getJSONObject(1).getBoolean("alive"))

        letAnswerArrive()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(config.monitorIntervalSec))
        idleUntil { ours(backend.domainReports).size == 2 }
    }

    private fun updateDialog(): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun updateDialogCanBePutOffUnlessMandatory() {
        backend.versionCode = 2
        launch()
        val optional = updateDialog()
        assertEquals(View.VISIBLE, optional.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(optional).isCancelable)

        ShadowDialog.reset()
        backend.mandatory = true
        launch()
        val mandatory = updateDialog()
        assertEquals(View.GONE, mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(mandatory).isCancelable)
    }

    @Test
    fun updateAsksForPermissionReportsFailureAndInstallsDownloadedApk() {
        backend.versionCode = 2
        launch()
        // After a refused or failed update the app shows the update dialog again, so the user can retry.
        val tapUpdate = {
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        tapUpdate()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Разрешите установку") == true }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedActivity().action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        backend.apk = null
        tapUpdate()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Не удалось подготовить обновление, попробуйте позже" }

        backend.apk = apk
        tapUpdate()
        val install = startedActivity()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun poolHostLinksStayInWebViewOthersGoToAnotherApp() {
        val webView = WebViewHost.webView(launch())
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, WebViewHost.mainFrame("https://$live/page")))
        assertTrue(client.shouldOverrideUrlLoading(webView, WebViewHost.mainFrame("https://other.example/")))
        assertEquals(Uri.parse("https://other.example/"), startedActivity().data)
    }

    @Test
    fun fileChooserHandsBackPickedFilesOrNothing() {
        val activity = launch()
        val webView = WebViewHost.webView(activity)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        var picked: Array<Uri>? = emptyArray()
        val picker = {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, params))
            shadowOf(activity).nextStartedActivityForResult.intent
        }
        val file = Uri.parse("content://files/1")
        WebViewHost.provideFileChooserResults()
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun customViewIsShownFullscreenOverWebViewAndHiddenAgain() {
        val activity = launch()
        val webView = WebViewHost.webView(activity)
        val chrome = shadowOf(webView).webChromeClient
        val video = View(activity)
        var hidden = 0
        chrome.onShowCustomView(video) { hidden++ }
        chrome.onShowCustomView(View(activity)) { hidden += 10 }
        assertEquals("a second view is dismissed at once", 10, hidden)
        assertEquals(webView.parent, video.parent)
        assertEquals(View.GONE, webView.visibility)
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)

        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(11, hidden)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun backGoesBackInHistoryAndClosesWithoutIt() {
        val activity = launch() as MainActivity
        val webView = WebViewHost.webView(activity)
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageSeesAppInUserAgentAndBridge() {
        val activity = launch()
        val webView = WebViewHost.webView(activity)
        assertTrue(webView.settings.userAgentString.endsWith(" SyletiaApp/1"))
        val bridge = shadowOf(webView).getJavascriptInterface("SyletiaApp") as WebAppBridge
        assertEquals(store.deviceId(), bridge.deviceId())
        bridge.openExternal("https://other.example/")
        assertEquals(Uri.parse("https://other.example/"), startedActivity().data)
        bridge.back()
        idleUntil { activity.isFinishing }
    }
}
