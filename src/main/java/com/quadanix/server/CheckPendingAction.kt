package com.quadanix.server

import com.quadanix.server.remote.RegistrationViewModel

/**
 * Wraps checkPending as a no-argument function; every invoke calls it again.
 */
private class CheckPendingAction(
    private val receiver: RegistrationViewModel
) : () -> Unit {
    override fun invoke() = receiver.checkPending()
}
