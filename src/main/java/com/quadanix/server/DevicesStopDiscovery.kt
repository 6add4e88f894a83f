/*
 * Exposes the given discovery's stop method as a no-argument callback bound to it.
 */
package com.quadanix.server

import com.quadanix.server.access.WirelessDiscovery

internal fun devicesStopDiscovery(discovery: WirelessDiscovery): () -> Unit = discovery::stop
