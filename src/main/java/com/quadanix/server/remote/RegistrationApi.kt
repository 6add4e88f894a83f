/*
 * Talks to a panel's Android-device HTTPS API. request sends JSON GET or POST calls to a fixed set
 * of endpoint paths, and downloadApk streams a package into a file. Both normalize the origin
 * through panelOrigin, check the bearer credential's shape and refuse redirects. Both turn
 * failures after the connection opens into a RegistrationFailure code. Upload and response sizes
 * are capped, and boundedBytes enforces the response cap. registrationCode and newDeviceCredential
 * prepare the inputs, and the generated credential matches the pattern the requests check.
 */
package com.quadanix.server.remote

import com.quadanix.server.access.AccessRules
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class RegistrationApi {
    fun request(
        origin: String,
        path: String,
        body: JSONObject? = null,
        credential: String? = null,
    ): JSONObject {
        // A path outside the allowlist fails here with IllegalArgumentException, before the try
        // block, so it is not turned into a RegistrationFailure.
        require(
            path in setOf(
                "/enrollment/preview",
                "/enrollment/claim",
                "/device",
                "/device/presence",
                "/device/disconnect",
                "/device/revoke",
                "/device/checks",
                "/device/check-response",
                "/device/jobs",
                "/device/job-start",
                "/device/job-result",
                "/device/job-frame",
            ) ||
                path.matches(
                    Regex("/device/(?:checks|jobs|apk)/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"),
                ),
        )
        // panelOrigin throws RegistrationFailure for a bad origin before any connection is opened.
        val connection = URI(panelOrigin(origin) + "/api/android-devices$path")
            .toURL().openConnection() as HttpsURLConnection
        try {
            connection.apply {
                connectTimeout = 15_000
                readTimeout = 15_000
                // With redirects off, a 3xx reaches the status check below and becomes
                // REDIRECT_REJECTED.
                instanceFollowRedirects = false
                useCaches = false
                // A body means POST; without one the call is a GET.
                requestMethod = if (body == null) "GET" else "POST"
                setRequestProperty("Accept", "application/json")
                credential?.let {
                    // 43 characters is the unpadded Base64url length of 32 bytes (256 bits / 6,
                    // rounded up), which is the shape newDeviceCredential produces.
                    if (!it.matches(Regex("nxad_[A-Za-z0-9_-]{43}"))) {
                        throw RegistrationFailure("DEVICE_CREDENTIAL_REJECTED")
                    }
                    setRequestProperty("Authorization", "Bearer $it")
                }
            }
            body?.let {
                val bytes = it.toString().toByteArray()
                // Upload size limit depends on the endpoint
                val maximum = when (path) {
                    "/device/job-result" -> 22_373_720
                    "/device/job-frame" -> 1_400_000
                    else -> 4_096
                }
                // The limit is counted in encoded bytes, not characters, so multibyte text reaches
                // it sooner.
                if (bytes.size > maximum) throw RegistrationFailure("REQUEST_TOO_LARGE")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                // Fixed-length mode sends a Content-Length of exactly bytes.size, so the whole
                // array must be written before the response is read.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { stream -> stream.write(bytes) }
            }
            // Reading responseCode sends the request. Any status outside 2xx is mapped to a code,
            // e.g. 429 to REGISTRATION_RATE_LIMIT and 500 to REGISTRATION_SERVER_ERROR.
            connection.responseCode.let { status ->
                if (status !in 200..299) throw RegistrationFailure(
                    when (status) {
                        401 -> "DEVICE_CREDENTIAL_REJECTED"
                        403 -> "REGISTRATION_FORBIDDEN"
                        404 -> "ENROLLMENT_UNAVAILABLE"
                        409 -> "REGISTRATION_CONFLICT"
                        429 -> "REGISTRATION_RATE_LIMIT"
                        in 300..399 -> "REDIRECT_REJECTED"
                        else -> "REGISTRATION_SERVER_ERROR"
                    },
                )
            }
            // A body over 300_000 bytes throws RESPONSE_TOO_LARGE rather than being truncated.
            val bytes = connection.inputStream.use { it.boundedBytes(300_000) }
            return JSONObject(String(bytes))
        } catch (exception: RegistrationFailure) {
            // Already-coded failures pass through unchanged, because the next catch would
            // otherwise relabel them as network errors.
            throw exception
        } catch (_: Exception) {
            // Any other exception, including I/O errors and a JSONException from an unparseable
            // body, surfaces as REGISTRATION_NETWORK_ERROR.
            throw RegistrationFailure("REGISTRATION_NETWORK_ERROR")
        } finally {
            // Runs on success and failure alike, so the connection is released either way.
            connection.disconnect()
        }
    }

    /**
     * Unlike request, only the apk path is allowed, the credential is mandatory, and the timeouts
     * are longer for a large transfer.
     */
    fun downloadApk(origin: String, path: String, destination: File, credential: String) {
        require(path.matches(Regex("/device/apk/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        val connection = URI(panelOrigin(origin) + "/api/android-devices$path")
            .toURL().openConnection() as HttpsURLConnection
        try {
            connection.apply {
                connectTimeout = 30_000
                readTimeout = 60_000
                instanceFollowRedirects = false
                useCaches = false
                requestMethod = "GET"
                if (!credential.matches(Regex("nxad_[A-Za-z0-9_-]{43}"))) {
                    throw RegistrationFailure("DEVICE_CREDENTIAL_REJECTED")
                }
                setRequestProperty("Authorization", "Bearer $credential")
            }
            val status = connection.responseCode
            // No per-status mapping here: every non-2xx status, including redirects, becomes
            // APK_DOWNLOAD_FAILED.
            if (status !in 200..299) throw RegistrationFailure("APK_DOWNLOAD_FAILED")
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The total is checked before writing, so the file never holds more than
                        // AccessRules.MAX_APK bytes.
                        if (total > AccessRules.MAX_APK) throw RegistrationFailure("APK_TOO_LARGE")
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (exception: RegistrationFailure) {
            throw exception
        } catch (_: Exception) {
            throw RegistrationFailure("APK_DOWNLOAD_NETWORK_ERROR")
        } finally {
            connection.disconnect()
        }
    }
}

// Accepts only a bare https origin and returns it normalized (lowercase host, default port dropped)
fun panelOrigin(value: String): String {
    val uri = runCatching { URI(value.trim()) }.getOrNull()
        ?: throw RegistrationFailure("HTTPS_ORIGIN_REQUIRED")
    if (uri.scheme != "https" || uri.host.isNullOrBlank() ||
        uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
        uri.rawPath !in listOf("", "/") || (uri.port != -1 && uri.port !in 1..65535)
    ) throw RegistrationFailure("HTTPS_ORIGIN_REQUIRED")
    return URI("https", null, uri.host.lowercase(), if (uri.port == 443) -1 else uri.port, null, null, null)
        .toASCIIString()
}

/**
 * Accepts the code in any case, with surrounding spaces and dashes, e.g. "abcd-efgh-ijkl-mnop"
 * becomes ABCDEFGHIJKLMNOP. After cleanup, exactly 16 characters from A-Z and 2-7 must remain.
 */
fun registrationCode(value: String): String {
    val code = value.trim().uppercase().replace("-", "")
    if (!code.matches(Regex("[A-Z2-7]{16}"))) throw RegistrationFailure("INVALID_REGISTRATION_CODE")
    return code
}

fun newDeviceCredential(): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val bytes = ByteArray(32)
    // A fresh SecureRandom fills the 32 bytes on each call.
    SecureRandom().nextBytes(bytes)
    return "nxad_" + encoder.encodeToString(bytes)
}

fun InputStream.boundedBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4_096)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        // The check runs before writing, so the buffer never exceeds the limit. For example, with
        // a limit of 300_000, holding 298_000 bytes and reading 4_096 more gives 302_096, which
        // throws.
        if (output.size() + read > limit) throw RegistrationFailure("RESPONSE_TOO_LARGE")
        output.write(buffer, 0, read)
    }
}
