/*
 * Loads the bundled config.json asset into an immutable Config. Any key that is missing falls back
 * to a fixed default path or number. The domain list is the only array field. Every other field is
 * a single string or long value.
 */
package com.syletia.shell

import android.content.Context
import org.json.JSONObject

data class Config(
    val domains: List<String>,
    val path: String,
    val updatePath: String,
    val appName: String,
    val poolVersion: Long,
    val buildId: Long,
    val installPath: String,
    val reportPath: String,
    val monitorIntervalSec: Long,
    /** 版本接口相对路径（默认 /micro/api/v2/apk-public/version） */
    val versionPath: String,
    val updatePreparePath: String,
    /** apk-public 下载公开路由 */
    val downloadPath: String,
    /** 回到应用内的页面路径（默认 /） */
    val returnPath: String,
) {
    companion object {
        fun load(ctx: Context): Config {
            // Reads the whole asset as text, and use closes the reader afterwards. A missing asset
            // throws here, and malformed JSON throws in the next line, so load never returns a
            // partial Config.
            val text = ctx.assets.open("config.json").bufferedReader().use { it.readText() }
            val j = JSONObject(text)
            // A missing or non-array "domains" key leaves the list empty rather than failing, so
            // callers must handle an empty domains list.
            val arr = j.optJSONArray("domains")
            val list = mutableListOf<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    list.add(arr.getString(i))
                }
            }
            // Each opt call returns its default when the key is absent. For example, a file
            // without "monitorIntervalSec" gives 300.
            return Config(
                domains = list,
                path = j.optString("path", "/"),
                updatePath = j.optString("updatePath", "/micro/api/v2/apk/domains"),
                appName = j.optString("appName", "App"),
                poolVersion = j.optLong("poolVersion", 0),
                buildId = j.optLong("buildId", 0),
                installPath = j.optString("installPath", "/micro/api/v2/apk-public/install"),
                reportPath = j.optString("reportPath", "/micro/api/v2/apk/domain-report"),
                monitorIntervalSec = j.optLong("monitorIntervalSec", 300),
                versionPath = j.optString("versionPath", "/micro/api/v2/apk-public/version"),
                updatePreparePath = j.optString("updatePreparePath", "/micro/api/v2/apk-public/update/prepare"),
                downloadPath = j.optString("downloadPath", "/micro/api/v2/apk-public/download"),
                returnPath = j.optString("returnPath", "/"),
            )
        }
    }
}
