/*
 * Exposes the given view model's clearError as a no-argument callback bound to that instance.
 */
package com.quadanix.server

internal fun clearErrorAction(vm: LabViewModel): () -> Unit = vm::clearError
