package com.quadanix.server.access

/**
 * One journalled job; state is running, passed, failed, unknown or interrupted, and code names the
 * failure, empty when there is none.
 */
data class JobRecord(
    val id: String,
    val targetId: String,
    val action: String,
    val startedAt: Long,
    val mutation: Boolean,
    val state: String,
    val code: String = "",
)
