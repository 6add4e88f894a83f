package com.quadanix.server.access

/**
 * Holds one found device's host and name, with ports that may be null.
 */
data class DiscoveredDevice(val host: String, val name: String, val connectionPort: Int?, val pairingPort: Int?)
