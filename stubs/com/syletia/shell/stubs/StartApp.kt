// The start command's runner: Robolectric is the app's host here. It starts the backend stand-in at the port that
// config.json names, launches MainActivity, does the WebView's page loads, prints what happened and saves a
// screenshot at target/screenshot.png. Its name keeps it out of the test command's run.
package com.syletia.shell.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.syletia.shell.Config
import com.syletia.shell.DomainPoolStore
import com.syletia.shell.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val config = Config.load(app)
        val backend = Backend(config.domains.first().substringAfter(':').toInt(), config.domains, config.poolVersion,
            versionCode = 2, versionName = "1.1", apk = File("target/app.ap_"))
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val webView = WebViewHost.webView(activity)
            val store = DomainPoolStore(app)
            var loaded: String? = null
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end && !(store.firstOpenDone() && store.installReported() &&
                    backend.domainReports.isNotEmpty() && ShadowDialog.getLatestDialog() != null)) {
                shadowOf(Looper.getMainLooper()).idle()
                val url = shadowOf(webView).lastLoadedUrl
                if (url != null && url != loaded) {
                    loaded = url
                    WebViewHost.load(webView)
                    println("loaded: $url (${if (store.firstOpenDone()) "page finished" else "main-frame error"})")
                }
                Thread.sleep(50)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            ShadowDialog.getLatestDialog()?.let {
                println("dialog: ${it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text} / ${it.findViewById<TextView>(android.R.id.message)?.text}")
            }
            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(shot))
            File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/screenshot.png")
        } finally {
            backend.stop()
        }
    }
}
