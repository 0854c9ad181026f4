// Stand-in for the app's backend, which can't be had here: a small HTTPS server on localhost that answers the
// routes the app calls (domain list, install and domain reports, version, update prepare and download) from its
// own state, and prints and keeps each report it receives. Its key store is the JVM's javax.net.ssl.trustStore.
package com.syletia.shell.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Backend(
    port: Int,
    var domains: List<String>,
    var poolVersion: Long,
    var versionCode: Long,
    var versionName: String = "",
    var mandatory: Boolean = false,
    var apk: File? = null,
) {
    /** Each report received, refused ones too. */
    val installs = CopyOnWriteArrayList<JSONObject>()
    val domainReports = CopyOnWriteArrayList<JSONObject>()

    /** While set, reports are answered 503, so the app takes them as refused; they are still kept above. */
    @Volatile var refuseReports = false

    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        route("/micro/api/v2/apk/domains") { 200 to JSONObject().put("domains", JSONArray(domains)).put("version", poolVersion) }
        route("/micro/api/v2/apk-public/install") { record(installs, it) }
        route("/micro/api/v2/apk/domain-report") { record(domainReports, it) }
        route("/micro/api/v2/apk-public/version") {
            200 to JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("mandatory", mandatory)
        }
        route("/micro/api/v2/apk-public/update/prepare") { apk?.let { 200 to JSONObject().put("file", it.name) } ?: (404 to null) }
        route("/micro/api/v2/apk-public/download") { exchange ->
            val file = apk?.takeIf { exchange.requestURI.query == "file=${it.name}" } ?: return@route 404 to null
            200 to file.readBytes()
        }
        server.start()
    }

    private fun record(list: MutableList<JSONObject>, exchange: HttpExchange): Pair<Int, Any?> {
        val report = JSONObject(exchange.requestBody.readBytes().decodeToString())
        list += report
        println("backend received at ${exchange.requestURI.path}${if (refuseReports) " (refused)" else ""}: $report")
        return if (refuseReports) 503 to null else 200 to JSONObject()
    }

    private fun route(path: String, answer: (HttpExchange) -> Pair<Int, Any?>) = server.createContext(path) { exchange ->
        val (status, body) = answer(exchange)
        val bytes = body as? ByteArray ?: (body ?: "").toString().toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
