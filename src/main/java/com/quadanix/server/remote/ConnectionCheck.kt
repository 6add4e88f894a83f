/*
 * Holds an accepted connection check's id and its expiry in epoch milliseconds.
 */
package com.quadanix.server.remote

data class ConnectionCheck(val id: String, val expiresAt: Long)
