/*
 * Stops the view model's wireless discovery when the owning Compose effect is disposed.
 */
package com.quadanix.server

import androidx.compose.runtime.DisposableEffectResult

internal class DevicesOnDispose(private val vm: LabViewModel) : DisposableEffectResult {
  override fun dispose() { vm.discovery.stop() }
}
