package com.quadanix.server.remote

import com.quadanix.server.access.DeviceAccess

/**
 * A device reserved for one remote job; the lab stays busy until release runs, which must happen
 * exactly once whatever the job's outcome. serial is empty for this device (local).
 */
class RemoteDeviceLease(
    val target: RemoteTarget,
    val provider: DeviceAccess,
    val serial: String,
    val local: Boolean,
    val release: () -> Unit,
)
