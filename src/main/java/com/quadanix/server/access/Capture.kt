/*
 * Record describing one stored capture and its pixel dimensions.
 */
package com.quadanix.server.access

data class Capture(
    val id: String,
    val targetId: String,
    val label: String,
    val filename: String,
    val createdAt: Long,
    val width: Int,
    val height: Int,
)
