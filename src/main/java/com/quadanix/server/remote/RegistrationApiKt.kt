@file:JvmName("RegistrationApiKt")

package com.quadanix.server.remote

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.SecureRandom
import java.util.Base64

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

fun registrationCode(value: String): String {
    val code = value.trim().uppercase().replace("-", "")
    if (!code.matches(Regex("[A-Z2-7]{16}"))) throw RegistrationFailure("INVALID_REGISTRATION_CODE")
    return code
}

fun newDeviceCredential(): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return "nxad_" + encoder.encodeToString(bytes)
}

fun InputStream.boundedBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(4_096)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        if (output.size() + read > limit) throw RegistrationFailure("RESPONSE_TOO_LARGE")
        output.write(buffer, 0, read)
    }
}
