// Stand-in for the remote panel (a server that commands devices), for tests and hand runs only:
// a plain HTTPS server on 127.0.0.1 serving the paths RegistrationApi allows under
// /api/android-devices. It is not the panel; it keeps everything in memory.
package stubs.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The command interface: issueCode / qrPayload, approve, queueCheck, queueJob (device_id may name
 * another device to test refusals), dropNext (one request dropped before or after it is handled),
 * and what came back through devices() and received(path). With an output folder, every body the
 * app sends is also written there (captures and frames as PNG files).
 */
class PanelStandIn(private val keystore: File = defaultKeystore(), private val output: File? = null) : Closeable {
    private class Device(val id: String, val label: String, var status: String, var online: Boolean = false)
    private class Offer(val to: String, val value: JSONObject, val apk: ByteArray? = null)

    val organizationId: String = UUID.randomUUID().toString()
    val serverId: String = UUID.randomUUID().toString()
    private val devices = LinkedHashMap<String, Device>() // by credential
    private val codes = HashMap<String, Long>() // code -> expiry
    private val claims = HashMap<String, String>() // code -> credential that claimed it
    private val checks = LinkedHashMap<String, Offer>()
    private val jobs = LinkedHashMap<String, Offer>()
    private val drops = HashMap<String, Boolean>() // path -> handled before the answer is dropped
    private val received = ArrayList<Pair<String, JSONObject>>()
    private var server: HttpsServer? = null

    val origin get() = "https://localhost:${server!!.address.port}"

    fun start(port: Int = 0): PanelStandIn {
        val password = PASSWORD.toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { ensureKeystore(keystore).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newFixedThreadPool(4)
            createContext("/api/android-devices/", ::handle)
            start()
        }
        return this
    }

    override fun close() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    /** The JVM trust settings a run uses to trust this panel's certificate. */
    fun trustSettings() = mapOf(
        "javax.net.ssl.trustStore" to keystore.absolutePath,
        "javax.net.ssl.trustStorePassword" to PASSWORD,
        "javax.net.ssl.trustStoreType" to "PKCS12",
    )

    @Synchronized fun issueCode(validForMillis: Long = 600_000): String {
        val random = SecureRandom()
        val code = (1..16).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[random.nextInt(32)] }.joinToString("")
        codes[code] = System.currentTimeMillis() + validForMillis
        return code
    }

    /** The QR payload of a code, in the app's enrollment format. */
    @Synchronized fun qrPayload(code: String): String = JSONObject().put("kind", "servernox.quadanix.enrollment").put("version", 1)
        .put("origin", origin).put("code", code).put("expires_at", Instant.ofEpochMilli(codes.getValue(code)).toString()).toString()

    @Synchronized fun devices(): List<JSONObject> = devices.values.map {
        JSONObject().put("device_id", it.id).put("label", it.label).put("status", it.status).put("online", it.online)
    }

    /** Approves every device awaiting approval. */
    @Synchronized fun approve() = devices.values.filter { it.status == "pending_approval" }.forEach { it.status = "approved" }

    /** Queues a connection check for the newest device; deviceId changes only the id it names. */
    @Synchronized fun queueCheck(validForMillis: Long = 60_000, deviceId: String? = null): String = offer(checks, "connection.check", null, null, deviceId, validForMillis)

    /** Queues a job for the newest device; app.install serves apk and gets its sha256 added. */
    @Synchronized fun queueJob(operation: String, params: JSONObject = JSONObject(), apk: ByteArray? = null, deviceId: String? = null, validForMillis: Long = 60_000): String {
        apk?.let { params.put("sha256", MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) }) }
        return offer(jobs, operation, params, apk, deviceId, validForMillis)
    }

    private fun offer(to: MutableMap<String, Offer>, operation: String, params: JSONObject?, apk: ByteArray?, deviceId: String?, validForMillis: Long): String {
        val device = devices.values.lastOrNull()?.id ?: error("no device has registered yet")
        val id = UUID.randomUUID().toString()
        val value = JSONObject().put("id", id).put("organization_id", organizationId).put("server_id", serverId)
            .put("device_id", deviceId ?: device).put("operation", operation).put("status", "pending_approval")
            .put("expires_at", Instant.ofEpochMilli(System.currentTimeMillis() + validForMillis).toString())
        params?.let { value.put("params", it) }
        to[id] = Offer(device, value, apk)
        return id
    }

    /** The next request to path is dropped without an answer: unhandled, or handled when handled is true. */
    @Synchronized fun dropNext(path: String, handled: Boolean = false) { drops[path] = handled }

    /** The bodies the app sent to path, oldest first. */
    @Synchronized fun received(path: String): List<JSONObject> = received.filter { it.first == path }.map { it.second }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.removePrefix("/api/android-devices")
            val bytes = exchange.requestBody.readBytes()
            val drop = synchronized(this) { drops.remove(path) }
            // A dropped answer is cut short: the headers promise a body that never comes, so the app
            // sees a broken answer at once, and no HTTP client can resend the request on its own.
            if (drop == false) return exchange.sendResponseHeaders(200, 1)
            val (status, answer) = synchronized(this) {
                route(path, exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), if (bytes.isEmpty()) null else JSONObject(String(bytes)))
            }
            if (drop == true) return exchange.sendResponseHeaders(200, 1)
            val body = answer as? ByteArray ?: answer.toString().toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.write(body)
        } catch (error: Exception) {
            error.printStackTrace()
            exchange.sendResponseHeaders(500, -1)
        } finally {
            exchange.close()
        }
    }

    private fun keep(path: String, body: JSONObject) {
        received += path to body
        val folder = output ?: return
        folder.mkdirs()
        val name = path.substringAfterLast('/') + "-" + body.optString("id") + "-" + received.size
        File(folder, "$name.json").writeText(body.toString(2))
        val png = body.optString("png").ifEmpty { body.optJSONObject("output")?.optString("png").orEmpty() }
        if (png.isNotEmpty()) File(folder, "$name.png").writeBytes(java.util.Base64.getDecoder().decode(png))
    }

    private fun answer(device: Device) = JSONObject().put("organization_id", organizationId).put("server_id", serverId)
        .put("device_id", device.id).put("organization", ORGANIZATION).put("server", SERVER).put("label", device.label)
        .put("status", device.status).put("online", device.online)

    private fun route(path: String, credential: String?, body: JSONObject?): Pair<Int, Any> {
        val now = System.currentTimeMillis()
        if (path == "/enrollment/preview") {
            val code = body?.optString("code")
            return if ((codes[code] ?: 0) > now && code !in claims) 200 to JSONObject().put("organization", ORGANIZATION).put("server", SERVER)
            else 404 to JSONObject()
        }
        if (path == "/enrollment/claim") {
            // A lost answer is claimed again with the same code and credential and gets the same device.
            val code = body?.optString("code") ?: return 400 to JSONObject()
            if (credential == null || (codes[code] ?: 0) <= now && claims[code] != credential) return 404 to JSONObject()
            if (claims[code] != null && claims[code] != credential) return 409 to JSONObject()
            claims[code] = credential
            val device = devices.getOrPut(credential) { Device(UUID.randomUUID().toString(), body.optString("label"), "pending_approval") }
            keep(path, JSONObject().put("device_id", device.id).put("label", device.label))
            return 200 to answer(device)
        }
        val device = devices[credential] ?: return 401 to JSONObject()
        when (path) {
            "/device" -> return 200 to answer(device)
            "/device/presence", "/device/disconnect", "/device/revoke" -> {
                if (path == "/device/revoke") device.status = "revoked"
                device.online = path == "/device/presence" && device.status != "revoked"
                keep(path, JSONObject().put("device_id", device.id))
                return 200 to answer(device)
            }
        }
        if (device.status == "revoked") return 401 to JSONObject()
        val approved = device.status == "approved"
        fun pending(offers: Map<String, Offer>) = offers.values.filter {
            approved && it.to == device.id && it.value.getString("status") == "pending_approval" &&
                Instant.parse(it.value.getString("expires_at")).toEpochMilli() > now
        }.map { it.value }
        if (path == "/device/checks") return 200 to JSONObject().put("checks", JSONArray(pending(checks)))
        if (path == "/device/jobs") return 200 to JSONObject().put("jobs", JSONArray(pending(jobs)))
        val id = path.substringAfterLast('/')
        when (path.substringBeforeLast('/')) {
            "/device/checks" -> return checks[id]?.takeIf { it.to == device.id }?.let { 200 to it.value } ?: (404 to JSONObject())
            "/device/jobs" -> return jobs[id]?.takeIf { it.to == device.id }?.let { 200 to it.value } ?: (404 to JSONObject())
            "/device/apk" -> return jobs[id]?.takeIf { it.to == device.id && it.apk != null && it.value.getString("status") == "running" }
                ?.let { 200 to it.apk!! } ?: (404 to JSONObject())
        }
        body ?: return 400 to JSONObject()
        val offers = if (path == "/device/check-response") checks else jobs
        val offer = offers[body.optString("id")]?.takeIf { it.to == device.id } ?: return 404 to JSONObject()
        val status = offer.value.getString("status")
        val next = when (path) {
            "/device/check-response" -> if (status == "pending_approval") (if (body.optBoolean("approved")) "approved" else "declined") else null
            "/device/job-start" -> if (status == "pending_approval") "running" else null
            "/device/job-frame" -> if (status == "running") status else null
            "/device/job-result" -> if (status == "running" || status == "pending_approval") body.optString("status") else null
            else -> return 404 to JSONObject()
        } ?: return 409 to JSONObject()
        offer.value.put("status", next)
        keep(path, body)
        return 200 to JSONObject().put("status", next)
    }

    companion object {
        const val PASSWORD = "changeit"
        const val ORGANIZATION = "Stand-in Lab"
        const val SERVER = "Panel stand-in"

        // Beside the build's test classes, so every run of one build trusts the same certificate.
        fun defaultKeystore(): File {
            System.getProperty("panel.keystore")?.let { return File(it) }
            val url = PanelStandIn::class.java.getResource("PanelStandIn.class")?.takeIf { it.protocol == "file" }
            val build = url?.let { File(it.toURI()).parentFile.parentFile.parentFile.parentFile } ?: File(System.getProperty("java.io.tmpdir"))
            return File(build, "panel/panel.p12")
        }

        @Synchronized fun ensureKeystore(file: File): File {
            if (file.exists()) return file
            file.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "panel", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "825", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            process.inputStream.readBytes()
            check(process.waitFor() == 0) { "keytool failed" }
            return file
        }

        /**
         * By hand: serves on the port given (argument or -Dpanel.port, default 8443), keeps what
         * the app sends in the folder given (argument or -Dpanel.received, default panel-received), prints the origin, a code with its QR
         * payload and the trust settings, then reads commands from stdin (see HELP).
         */
        @JvmStatic fun main(args: Array<String>) {
            val port = args.getOrNull(0) ?: System.getProperty("panel.port") ?: "8443"
            val panel = PanelStandIn(output = File(args.getOrNull(1) ?: System.getProperty("panel.received") ?: "panel-received")).start(port.toInt())
            println("Panel stand-in at ${panel.origin}")
            println("Trust settings: " + panel.trustSettings().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
            fun code() = panel.issueCode().let { println("Code: ${it.chunked(4).joinToString("-")}\nQR payload: ${panel.qrPayload(it)}") }
            code()
            println(HELP)
            while (true) {
                val words = readLine()?.trim()?.split(Regex("\\s+"), limit = 3) ?: break
                try {
                    when (words[0]) {
                        "code" -> code()
                        "approve" -> panel.approve()
                        "check" -> println("Check ${panel.queueCheck()}")
                        "job" -> {
                            val params = JSONObject(words.getOrNull(2)?.substringBefore(" @")?.ifBlank { null } ?: "{}")
                            val apk = words.getOrNull(2)?.substringAfter(" @", "")?.ifBlank { null }?.let { File(it).readBytes() }
                            println("Job ${panel.queueJob(words[1], params, apk)}")
                        }
                        "show" -> {
                            panel.devices().forEach(::println)
                            synchronized(panel) { panel.received.forEach { println(it.first + " " + it.second.toString().take(300)) } }
                        }
                        "quit" -> break
                        "" -> {}
                        else -> println(HELP)
                    }
                } catch (error: Exception) {
                    println("Error: $error")
                }
            }
            panel.close()
        }

        const val HELP = "Commands: code | approve | check | job <operation> [params JSON] [@apk path] | show | quit\n" +
            "  e.g. job input.tap {\"x\":100,\"y\":200}    job app.install {\"package_name\":\"com.example.app\",\"version_code\":2} @app.apk"
    }
}
