/*
 * Carries a short error code as both a property and the exception message.
 */
package com.quadanix.server.remote

class RegistrationFailure(val code: String) : Exception(code)
