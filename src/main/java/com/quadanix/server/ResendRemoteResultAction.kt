package com.quadanix.server

import com.quadanix.server.remote.RegistrationViewModel

/**
 * Wraps resendRemoteResult as a no-argument function; each invoke repeats the call.
 */
private class ResendRemoteResultAction(
    private val receiver: RegistrationViewModel
) : () -> Unit {
    override fun invoke() = receiver.resendRemoteResult()
}
