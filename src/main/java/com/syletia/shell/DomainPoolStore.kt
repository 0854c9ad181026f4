/*
 * Keeps the shell's persistent state in a private SharedPreferences file: a cached domain list
 * with its version and save time, two random IDs and two flags. Each ID is created on its first
 * read and reused afterwards. The flags are only ever set to true. save writes the domains,
 * version and timestamp in one edit, so isStale measures time since the last non-empty save.
 * Writes use apply, which commits to memory at once and to disk in the background.
 */
package com.syletia.shell

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class DomainPoolStore(ctx: Context) {

    private val prefs: SharedPreferences = ctx.getSharedPreferences("apk_shell_pool", Context.MODE_PRIVATE)

    /**
     * The device ID carries an "apk-" prefix before the UUID, while installId stores a bare UUID.
     */
    fun deviceId(): String {
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id.isNullOrEmpty()) {
            id = "apk-" + UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    fun installId(): String {
        var id = prefs.getString(KEY_INSTALL_ID, null)
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_ID, id).apply()
        }
        return id
    }

    fun installReported(): Boolean = prefs.getBoolean(KEY_INSTALL_REPORTED, false)

    fun markInstallReported() {
        prefs.edit().putBoolean(KEY_INSTALL_REPORTED, true).apply()
    }

    fun firstOpenDone(): Boolean = prefs.getBoolean(KEY_FIRST_OPEN_DONE, false)

    fun markFirstOpenDone() {
        prefs.edit().putBoolean(KEY_FIRST_OPEN_DONE, true).apply()
    }

    fun savedDomains(): List<String> {
        val raw = prefs.getString(KEY_DOMAINS, null) ?: return emptyList()
        // The list is stored comma-joined, so a domain containing a comma would not survive the
        // round trip. A stored "a.com, ,b.com" reads back as [a.com, b.com].
        return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun savedVersion(): Long = prefs.getLong(KEY_VERSION, 0L)

    fun lastUpdatedAt(): Long = prefs.getLong(KEY_UPDATED_AT, 0L)

    /**
     * Before any save, lastUpdatedAt is 0, so the pool counts as stale at once. After a save, it
     * becomes stale once more than 21,600,000 ms (6 hours) have passed.
     */
    fun isStale(): Boolean =
        System.currentTimeMillis() - lastUpdatedAt() > REFRESH_TTL_MS

    fun save(domains: List<String>, version: Long) {
        // An empty list is ignored, which keeps the previous pool, version and timestamp intact.
        if (domains.isEmpty()) return
        prefs.edit()
            .putString(KEY_DOMAINS, domains.joinToString(","))
            .putLong(KEY_VERSION, version)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val KEY_DOMAINS = "domains"
        private const val KEY_VERSION = "version"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_INSTALL_REPORTED = "install_reported"
        private const val KEY_FIRST_OPEN_DONE = "first_open_done"
        private const val KEY_UPDATED_AT = "updated_at"
        private const val REFRESH_TTL_MS = 6L * 60 * 60 * 1000
    }
}
