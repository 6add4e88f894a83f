/*
 * Immutable snapshot of the lab screen: targets, access statuses keyed by id, info, captures,
 * jobs, a busy flag, error text and an optional APK. Changes are made by copying it, and
 * readyTargets is recomputed on every read.
 */
package com.quadanix.server

import com.quadanix.server.access.AccessPhase
import com.quadanix.server.access.AccessStatus
import com.quadanix.server.access.Capture
import com.quadanix.server.access.JobRecord
import com.quadanix.server.access.Target

data class LabState(
    val targets: List<Target> = emptyList(),
    val statuses: Map<String, AccessStatus> = emptyMap(),
    val info: Map<String, String> = emptyMap(),
    val captures: List<Capture> = emptyList(),
    val jobs: List<JobRecord> = emptyList(),
    val busy: Boolean = false,
    val error: String = "",
    val apk: ApkCandidate? = null,
) {
    val readyTargets: Set<String>
        get() = statuses.filter {
            // Keeps only READY entries whose key is LOCAL or some target's id. For example, LOCAL
            // and "a" both READY with no targets gives {LOCAL}.
            it.value.phase == AccessPhase.READY &&
                (it.key == LabViewModel.LOCAL || targets.any { target -> target.id == it.key })
        }.keys
}
