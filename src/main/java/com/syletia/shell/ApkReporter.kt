package com.syletia.shell

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the install report and the domain monitor's report to the backend.
 */
object ApkReporter {

    /** Once per install: marked as reported only when the backend accepts it, so a failure goes again later. */
    suspend fun reportInstall(ctx: Context, config: Config, store: DomainPoolStore, chosen: String?) {
        if (store.installReported() || chosen == null) return
        val report = JSONObject()
            .put("deviceId", store.deviceId())
            .put("installId", store.installId())
            .put("appName", config.appName)
            .put("buildId", config.buildId)
            .put("versionCode", versionCode(ctx))
        withContext(Dispatchers.IO) { Http.post("https://$chosen${config.installPath}", report) }
        store.markInstallReported()
    }

    /** Reports whether each pool entry answered, to the first one that did; nothing goes when none did. */
    suspend fun reportMonitor(ctx: Context, config: Config, store: DomainPoolStore, pool: List<String>) {
        withContext(Dispatchers.IO) {
            val alive = pool.associateWith { Http.alive(it) }
            val target = alive.entries.firstOrNull { it.value }?.key ?: return@withContext
            val domains = JSONArray()
            alive.forEach { (domain, up) -> domains.put(JSONObject().put("domain", domain).put("alive", up)) }
            Http.post("https://$target${config.reportPath}",
                JSONObject().put("deviceId", store.deviceId()).put("domains", domains))
        }
    }

    internal fun versionCode(ctx: Context): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }.getOrDefault(0L)
}
