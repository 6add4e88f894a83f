package com.quadanix.server

import com.quadanix.server.remote.RegistrationViewModel

/**
 * Wraps retryPending as a no-argument function; every invoke calls it again.
 */
private class RetryPendingAction(
    private val receiver: RegistrationViewModel
) : () -> Unit {
    override fun invoke() = receiver.retryPending()
}
