/*
 * Holds one resolved service advertisement, marked as pairing or connect.
 */
package com.quadanix.server.access

data class WirelessAdvertisement(
    val key: String,
    val name: String,
    val host: String,
    val port: Int,
    val pairing: Boolean,
)
