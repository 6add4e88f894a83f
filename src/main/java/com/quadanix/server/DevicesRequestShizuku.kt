/*
 * Exposes the view model's requestShizuku as a no-argument callback bound to that instance.
 */
package com.quadanix.server

internal fun devicesRequestShizuku(vm: LabViewModel): () -> Unit = vm::requestShizuku
