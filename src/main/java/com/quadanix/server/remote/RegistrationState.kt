package com.quadanix.server.remote

/**
 * What the Settings section, the approval dialogs and PresenceService show of the registration.
 * registered and pending come from the stored registration: pending is a claim sent whose answer
 * never arrived. online and approvalPending follow the panel's last answer.
 */
data class RegistrationState(
    val registered: Boolean = false,
    val pending: Boolean = false,
    val enabled: Boolean = false,
    val online: Boolean = false,
    val approvalPending: Boolean = false,
    val busy: Boolean = false,
    val storageLocked: Boolean = false,
    val origin: String = "",
    val organization: String = "",
    val server: String = "",
    val label: String = "",
    val preview: EnrollmentPreview? = null,
    val check: ConnectionCheck? = null,
    val resultPending: Boolean = false,
    val remoteJob: RemoteJob? = null,
    val remoteExecuting: Boolean = false,
    val remoteResultPending: Boolean = false,
    val error: String = "",
)

/**
 * A job offered for approval; paramsJson holds exactly the parameters its operation takes, and
 * expiresAt is the approval deadline in epoch milliseconds.
 */
data class RemoteJob(val id: String, val operation: String, val paramsJson: String, val expiresAt: Long)
