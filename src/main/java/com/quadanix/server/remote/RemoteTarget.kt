package com.quadanix.server.remote

/**
 * A ready device a remote job may run on: the lab's target id and the label shown in the dialog.
 */
data class RemoteTarget(val id: String, val label: String)
