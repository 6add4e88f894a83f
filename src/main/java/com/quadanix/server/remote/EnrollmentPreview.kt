/*
 * Groups the origin, organization and server strings as one value.
 */
package com.quadanix.server.remote

data class EnrollmentPreview(val origin: String, val organization: String, val server: String)
