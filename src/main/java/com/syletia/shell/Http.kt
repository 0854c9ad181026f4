package com.syletia.shell

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Blocking HTTPS calls to the pool's hosts; callers run them on Dispatchers.IO.
 */
internal object Http {

    private const val TIMEOUT_MS = 5000

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
    }

    /** True when the entry's host gives any HTTP answer. */
    fun alive(entry: String): Boolean =
        runCatching { open("https://$entry").run { responseCode.also { disconnect() } } }.isSuccess

    /** The body of a 2xx answer; anything else throws. */
    fun get(url: String): ByteArray = read(open(url))

    fun post(url: String, body: JSONObject): ByteArray = read(open(url).apply {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.toString().toByteArray()) }
    })

    private fun read(conn: HttpURLConnection): ByteArray = try {
        if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} from ${conn.url}")
        conn.inputStream.use { it.readBytes() }
    } finally {
        conn.disconnect()
    }
}
