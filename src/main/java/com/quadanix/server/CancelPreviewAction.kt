package com.quadanix.server

import com.quadanix.server.remote.RegistrationViewModel

/**
 * Wraps cancelPreview as a no-argument function; every invoke calls it again.
 */
private class CancelPreviewAction(
    private val receiver: RegistrationViewModel
) : () -> Unit {
    override fun invoke() = receiver.cancelPreview()
}
