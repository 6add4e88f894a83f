/*
 * Exposes the given discovery's start method as a no-argument callback bound to it.
 */
package com.quadanix.server

import com.quadanix.server.access.WirelessDiscovery

internal fun devicesStartDiscovery(discovery: WirelessDiscovery): () -> Unit = discovery::start
