package com.quadanix.server.access

/**
 * Declaration order sets ordinals; reordering changes any ordinal-based comparison.
 */
enum class AccessPhase { DISCONNECTED, PAIRED, CONNECTING, READY, NOT_INSTALLED, NOT_RUNNING, NEEDS_PERMISSION, DENIED, UNSUPPORTED, FAILED }
