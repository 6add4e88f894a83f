/*
 * Lists the pages, each with a title string resource and an optional icon drawable. Tools and
 * Settings have no icon.
 */
package com.quadanix.server

internal enum class Page(val title: Int, val icon: Int?) {
  Devices(R.string.devices, R.drawable.ic_device),
  Tools(R.string.operations, null),
  Gallery(R.string.gallery, R.drawable.ic_gallery),
  History(R.string.history, R.drawable.ic_history),
  Settings(R.string.settings, null),
}
