/*
 * Parses an enrollment QR payload into an origin and a code, and each failed require throws
 * IllegalArgumentException.
 */
package com.quadanix.server.remote

import java.time.Instant

import org.json.JSONObject

data class EnrollmentQr(val origin: String, val code: String)

fun parseEnrollmentQr(payload: String, now: Long = System.currentTimeMillis()): EnrollmentQr {
    require(payload.length <= 1_024); val value = JSONObject(payload)
    require(value.getString("kind") == "servernox.quadanix.enrollment" && value.getInt("version") == 1)
    /**
     * The payload must contain exactly these five keys.
     */
    require(value.keys().asSequence().toSet() == setOf("kind", "version", "origin", "code", "expires_at"))
    /**
     * expires_at must be strictly after now.
     */
    require(Instant.parse(value.getString("expires_at")).toEpochMilli() > now)
    return EnrollmentQr(panelOrigin(value.getString("origin")), registrationCode(value.getString("code")))
}
