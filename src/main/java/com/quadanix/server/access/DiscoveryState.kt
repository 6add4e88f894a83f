package com.quadanix.server.access

/**
 * Holds the discovery progress, the found devices and a failure flag; the defaults describe an
 * idle state.
 */
data class DiscoveryState(val searching: Boolean = false, val devices: List<DiscoveredDevice> = emptyList(), val failed: Boolean = false)
