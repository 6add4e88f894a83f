package com.quadanix.server

import com.quadanix.server.remote.RegistrationViewModel

/**
 * Wraps refreshRegistration as a no-argument function; each invoke repeats the call.
 */
private class RefreshRegistrationAction(
    private val receiver: RegistrationViewModel
) : () -> Unit {
    override fun invoke() = receiver.refreshRegistration()
}
