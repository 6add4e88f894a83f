package com.quadanix.server.access

/**
 * The code is also the exception message; unknown defaults to false.
 */
class AccessFailure(val code: String, val unknown: Boolean = false) : Exception(code)
