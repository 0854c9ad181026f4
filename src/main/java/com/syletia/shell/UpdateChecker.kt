package com.syletia.shell

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the backend whether a newer version of the app exists.
 */
object UpdateChecker {

    data class UpdateInfo(
        val updateAvailable: Boolean,
        val latestVersionName: String,
        val mandatory: Boolean,
    )

    /** Reads the first answer of the pool's hosts at config.versionPath; null when none answers or it can't be read. */
    suspend fun check(ctx: Context, config: Config, pool: List<String>): UpdateInfo? = withContext(Dispatchers.IO) {
        val answer = pool.firstNotNullOfOrNull { runCatching { Http.get("https://$it${config.versionPath}") }.getOrNull() }
        answer?.let {
            runCatching {
                val j = JSONObject(String(it))
                UpdateInfo(j.getLong("versionCode") > ApkReporter.versionCode(ctx), j.optString("versionName"),
                    j.optBoolean("mandatory"))
            }.getOrNull()
        }
    }
}
