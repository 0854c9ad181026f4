package com.syletia.shell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Picks the pool of domains in use, finds a domain that answers and refreshes the pool from the backend.
 */
object DomainResolver {

    /** The saved pool when it is not empty and not older than the built-in one; else config.domains. */
    fun effectivePool(config: Config, store: DomainPoolStore): List<String> {
        val saved = store.savedDomains()
        return if (saved.isNotEmpty() && store.savedVersion() >= config.poolVersion) saved else config.domains
    }

    suspend fun firstAlive(pool: List<String>): String? = withContext(Dispatchers.IO) {
        pool.firstOrNull { Http.alive(it) }
    }

    /** Saves the first non-empty domain list that an entry of [pool] answers at config.updatePath. */
    suspend fun refreshPool(pool: List<String>, config: Config, store: DomainPoolStore) = withContext(Dispatchers.IO) {
        for (entry in pool) {
            val answer = runCatching { JSONObject(String(Http.get("https://$entry${config.updatePath}"))) }
                .getOrNull() ?: continue
            val arr = answer.optJSONArray("domains") ?: continue
            val domains = (0 until arr.length()).map { arr.getString(it) }
            if (domains.isNotEmpty()) {
                store.save(domains, answer.optLong("version"))
                break
            }
        }
    }
}
