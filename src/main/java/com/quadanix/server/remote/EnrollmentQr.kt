package com.quadanix.server.remote

/**
 * QR contents after origin and code have passed their validators.
 */
data class EnrollmentQr(val origin: String, val code: String)
