package com.quadanix.server.access

/**
 * Saved wireless device; identity is the serial recorded at the first connect, empty until then.
 */
data class Target(
    val id: String,
    val label: String,
    val host: String,
    val port: Int,
    val paired: Boolean = false,
    val identity: String = "",
)
