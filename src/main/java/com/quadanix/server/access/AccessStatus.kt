package com.quadanix.server.access

/**
 * Only phase is required; code defaults to empty and uid to null.
 */
data class AccessStatus(
    val phase: AccessPhase,
    val code: String = "",
    val uid: Int? = null,
)
