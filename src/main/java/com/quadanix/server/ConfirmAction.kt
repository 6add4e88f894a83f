package com.quadanix.server

import com.quadanix.server.remote.RegistrationViewModel

/**
 * Wraps confirm as a no-argument function; every invoke calls it again.
 */
private class ConfirmAction(
    private val receiver: RegistrationViewModel
) : () -> Unit {
    override fun invoke() = receiver.confirm()
}
