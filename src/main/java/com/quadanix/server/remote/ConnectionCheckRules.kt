/*
 * Checks connection-check JSON against a registration and builds the reply for it. offer first
 * runs identity, then checks the status and the deadline window, and returns a ConnectionCheck.
 * response later takes that check and confirms it has not expired before it builds the reply. Rule
 * failures throw RegistrationFailure with a code.
 */
package com.quadanix.server.remote

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

object ConnectionCheckRules {
    /**
     * Each of the organization, server and device ids must equal the registration's, and the
     * operation must be connection.check.
     */
    fun identity(value: JSONObject, registration: JSONObject) {
        if (value.getString("organization_id") != registration.getString("organization_id") ||
            value.getString("server_id") != registration.getString("server_id") ||
            value.getString("device_id") != registration.getString("device_id") ||
            value.getString("operation") != "connection.check") throw RegistrationFailure("CHECK_IDENTITY_REJECTED")
        // An id that is not a UUID makes UUID.fromString throw IllegalArgumentException instead of
        // RegistrationFailure, and an uppercase UUID fails because toString gives lowercase.
        val id = value.getString("id")
        // The id must be a UUID in its canonical string form
        if (UUID.fromString(id).toString() != id) throw RegistrationFailure("CHECK_IDENTITY_REJECTED")
    }

    fun offer(value: JSONObject, registration: JSONObject, now: Long = System.currentTimeMillis()): ConnectionCheck {
        identity(value, registration)
        // Text that is not an ISO-8601 instant throws DateTimeParseException here.
        val deadline = Instant.parse(value.getString("expires_at")).toEpochMilli()
        // Only pending checks that expire within the next 125 seconds are accepted
        if (value.getString("status") != "pending_approval" || deadline <= now || deadline > now + 125_000) {
            throw RegistrationFailure("CHECK_UNAVAILABLE")
        }
        return ConnectionCheck(value.getString("id"), deadline)
    }

    /**
     * With now = 1,000,000, a check expiring at 1,000,000 is rejected, and one expiring at
     * 1,000,001 is accepted.
     */
    fun response(check: ConnectionCheck, approved: Boolean, snapshot: JSONObject?, now: Long = System.currentTimeMillis()): JSONObject {
        // approved must be true exactly when a snapshot is supplied.
        if (check.expiresAt <= now || approved == (snapshot == null)) throw RegistrationFailure("CHECK_UNAVAILABLE")
        return JSONObject().put("id", check.id).put("approved", approved).put("snapshot", snapshot ?: JSONObject.NULL)
    }
}
