package com.quadanix.server

import com.quadanix.server.remote.RegistrationViewModel

/**
 * Wraps resendCheckResponse as a no-argument function; each invoke repeats the call.
 */
private class ResendCheckResponseAction(
    private val receiver: RegistrationViewModel
) : () -> Unit {
    override fun invoke() = receiver.resendCheckResponse()
}
