/*
 * Compose screens for enrolling this device with a remote panel and for answering requests the
 * server sends once enrolled. RegistrationSettings reads RegistrationViewModel state and shows one
 * of two views. The first is an enrollment form, filled by scanning a QR code or by typing the
 * origin, label and code; submitting it sends them to vm.inspect, and a preview dialog then
 * confirms or cancels the result. The second holds controls for a pending or registered link.
 * RemoteJobApproval and ConnectionCheckApproval each have a public wrapper that collects the view
 * model state, plus an internal overload that takes a plain state and an answer callback and shows
 * a dialog with a per-second countdown to the request's expiry.
 */
package com.quadanix.server

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.quadanix.server.remote.RegistrationState
import com.quadanix.server.remote.RegistrationViewModel
import com.quadanix.server.remote.RemoteTarget
import com.quadanix.server.remote.parseEnrollmentQr
import com.quadanix.server.ui.Badge
import com.quadanix.server.ui.Hint
import com.quadanix.server.ui.Section
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The full Settings section — connection info, input blocks, errors and
 * the confirmation dialog for a reviewed code, wired to
 * [RegistrationViewModel].
 */
@Composable
fun RegistrationSettings(vm: RegistrationViewModel) {
    // Collected as Compose state, so each new RegistrationState recomposes the section, and every
    // enabled flag below reads busy from it.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Start requests that need notification permission come back here. A grant continues with
    // vm.start, and a refusal is reported through vm.notificationPermissionDenied instead of
    // starting.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) vm.start() else vm.notificationPermissionDenied()
    }
    // Origin and label use rememberSaveable and outlive configuration changes. The code and both
    // dialog flags use plain remember, so recreating the activity clears a half-typed code.
    var origin by rememberSaveable { mutableStateOf("") }
    // Defaults to the device model, cut to the same 80-character cap the label field enforces.
    var label by rememberSaveable { mutableStateOf(Build.MODEL.take(80)) }
    var code by remember { mutableStateOf("") }
    var confirmRevoke by remember { mutableStateOf(false) }
    var qrError by remember { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called from the onClick
    // lambda that builds ScanOptions.
    val qrPrompt = stringResource(R.string.remote_qr_prompt)
    // A cancelled scan gives null contents and changes nothing. Any exception from
    // parseEnrollmentQr sets qrError and leaves the fields as they were. A good QR overwrites
    // origin and code but keeps the label, and its code skips the character filter of the code
    // field.
    val qrScanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { rawQr ->
            runCatching { parseEnrollmentQr(rawQr) }
                .onSuccess { qr ->
                    origin = qr.origin
                    // The scanned code is not cut to 19 characters or filtered the way typed input
                    // is.
                    code = qr.code
                    qrError = false
                }
                .onFailure { qrError = true }
        }
    }
    Section(stringResource(R.string.servernox_connection), R.drawable.ic_server) {
        // The order of checks sets the badge. Online wins over enabled, enabled over pending, and
        // pending over registered. For example, enabled and registered but not online shows the
        // connecting text.
        Badge(
            stringResource(
                when {
                    state.online -> R.string.remote_online
                    state.enabled -> R.string.presence_connecting
                    state.pending -> R.string.remote_pending
                    state.registered -> R.string.remote_registered
                    else -> R.string.remote_unregistered
                },
            ),
        )
        Hint(stringResource(R.string.servernox_connection_detail))
        // The form appears only when there is neither a saved registration nor a pending one;
        // otherwise the registration summary is shown.
        if (!state.registered && !state.pending) {
            // Only the scan button uses this flag. The inspect button repeats the same two checks
            // and adds its own field checks.
            val formEnabled = !state.busy && !state.storageLocked
            // Clears any earlier QR error before launching, so an old failure message is not shown
            // over a new scan.
            OutlinedButton(
                onClick = {
                    qrError = false
                    qrScanner.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt(qrPrompt)
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = formEnabled,
            ) { Text(stringResource(R.string.remote_scan_qr)) }
            Hint(stringResource(R.string.remote_qr_hint))
            if (qrError) {
                Text(
                    stringResource(R.string.remote_qr_error),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Trims on every edit, so a leading or trailing space typed by the user disappears at
            // once; the value is capped at 300 characters.
            OutlinedTextField(
                value = origin,
                onValueChange = { origin = it.trim().take(300) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.remote_panel_url)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            OutlinedTextField(
                value = label,
                onValueChange = { label = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.device_label)) },
                singleLine = true,
            )
            // Input is uppercased before filtering, so "abcd-efgh" is kept as "ABCD-EFGH", while
            // digits 0, 1, 8 and 9 are dropped. The 19-character cap fits 16 code characters plus
            // three dashes. The field is masked like a password.
            OutlinedTextField(
                value = code,
                // Only A–Z, 2–7 and dashes are kept, at most 19 characters.
                onValueChange = { value ->
                    code = value.uppercase().filter { it in 'A'..'Z' || it in '2'..'7' || it == '-' }.take(19)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.remote_code)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // Inspect needs a non-blank origin and label, and exactly 16 characters once dashes
            // are removed; "ABCD-EFGH-IJKL-MNOP" qualifies. The code is cleared right after the
            // call whatever the result, so a failed inspect needs a new entry or scan.
            Hint(stringResource(R.string.remote_code_hint))
            Button(
                onClick = {
                    vm.inspect(origin, code, label)
                    code = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy && !state.storageLocked && origin.isNotBlank() && label.isNotBlank() &&
                    code.replace("-", "").length == 16,
            ) { Text(stringResource(R.string.remote_inspect)) }
        } else {
            // Organization, server and origin come from the view model state, not from the form
            // fields.
            Text("${state.organization} · ${state.server}", style = MaterialTheme.typography.titleSmall)
            Hint(state.origin)
            // A pending registration can only be retried or discarded; the start, stop and pause
            // controls stay hidden until it is settled.
            if (state.pending) {
                Hint(stringResource(R.string.remote_pending_hint))
                OutlinedButton({ vm.retryPending() }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text(stringResource(R.string.remote_retry))
                }
                OutlinedButton({ vm.discardPending() }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text(stringResource(R.string.remote_start_over))
                }
            } else {
                // Disabled only while busy, whether or not the connection is running.
                OutlinedButton({ vm.pauseLocally() }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text(stringResource(R.string.remote_pause))
                }
                Hint(stringResource(R.string.remote_foreground_hint))
                // Acts as a toggle. When enabled it stops. Otherwise, on Android 13 and later
                // without notification permission, it asks first and vm.start runs from the
                // launcher callback. Older versions have no runtime notification permission and
                // start at once.
                Button(
                    onClick = {
                        if (state.enabled) {
                            vm.stop()
                        } else if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            vm.start()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) { Text(stringResource(if (state.enabled) R.string.remote_stop else R.string.remote_start)) }
                // Resending a saved check answer needs the connection enabled; while stopped, the
                // hint shows but the button stays disabled.
                if (state.resultPending) {
                    Hint(stringResource(R.string.remote_check_saved_hint))
                    OutlinedButton(
                        onClick = { vm.resendCheckResponse() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.enabled && !state.busy,
                    ) { Text(stringResource(R.string.remote_check_resend)) }
                }
                // Hidden while a remote job is still running, so the saved result is not offered
                // for resending alongside the run.
                if (state.remoteResultPending && !state.remoteExecuting) {
                    Hint(stringResource(R.string.remote_job_saved_hint))
                    OutlinedButton(
                        onClick = { vm.resendRemoteResult() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.enabled && !state.busy,
                    ) { Text(stringResource(R.string.remote_job_send_saved)) }
                }
            }
            // Only raises the confirmation flag; vm.revoke runs from the dialog further down.
            TextButton({ confirmRevoke = true }, enabled = !state.busy) { Text(stringResource(R.string.remote_revoke)) }
        }
        // Shown under whichever view is active whenever the view model reports busy.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.error.isNotEmpty()) {
            // Maps error codes from state to messages. Several codes share one message, such as
            // both check codes or all three job codes, and any unlisted non-empty code falls back
            // to the network error text.
            val message = when (state.error) {
                "REGISTRATION_REVOKED" -> R.string.remote_registration_revoked
                "REGISTRATION_CONFLICT" -> R.string.remote_conflict
                "DEVICE_CREDENTIAL_REJECTED" -> R.string.remote_key_rejected
                "REGISTRATION_FORBIDDEN" -> R.string.remote_forbidden
                "HTTPS_ORIGIN_REQUIRED" -> R.string.remote_https_error
                "CHECK_IDENTITY_REJECTED" -> R.string.remote_check_unavailable
                "CHECK_UNAVAILABLE" -> R.string.remote_check_unavailable
                "JOB_IDENTITY_REJECTED" -> R.string.remote_job_unavailable
                "JOB_UNAVAILABLE" -> R.string.remote_job_unavailable
                "JOB_INVALID_FIELDS" -> R.string.remote_job_unavailable
                "ENROLLMENT_UNAVAILABLE" -> R.string.remote_code_expired
                "REGISTRATION_STORAGE_ERROR" -> R.string.remote_storage_error
                "REGISTRATION_SERVICE_START_FAILED" -> R.string.presence_start_error
                "REGISTRATION_NOTIFICATION_PERMISSION" -> R.string.presence_permission
                else -> R.string.remote_network_error
            }
            Text(stringResource(message), color = MaterialTheme.colorScheme.error)
        }
        // Offers a shortcut to this app's notification settings only for the notification
        // permission error, since the runtime prompt may not be shown again.
        if (state.error == "REGISTRATION_NOTIFICATION_PERMISSION") {
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                },
            ) { Text(stringResource(R.string.presence_settings)) }
        }
    }
    // The dialog is driven only by state.preview. Tapping outside calls cancelPreview just like
    // the cancel button, while both buttons are disabled during busy.
    state.preview?.let { preview ->
        AlertDialog(
            onDismissRequest = vm::cancelPreview,
            confirmButton = {
                TextButton({ vm.confirm() }, enabled = !state.busy) {
                    Text(stringResource(R.string.remote_register))
                }
            },
            dismissButton = {
                TextButton({ vm.cancelPreview() }, enabled = !state.busy) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.remote_confirm_title)) },
            text = {
                Column {
                    Text("${preview.organization} · ${preview.server}")
                    Hint(preview.origin)
                    Hint(stringResource(R.string.remote_confirm_hint))
                }
            },
        )
    }
    // The flag is cleared before vm.revoke is called, so the dialog closes at once and progress
    // shows in the section's indicator.
    if (confirmRevoke) {
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            confirmButton = {
                TextButton(
                    {
                        confirmRevoke = false
                        vm.revoke()
                    },
                    enabled = !state.busy,
                ) { Text(stringResource(R.string.remote_revoke)) }
            },
            dismissButton = { TextButton({ confirmRevoke = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.remote_revoke_title)) },
            text = { Text(stringResource(R.string.remote_revoke_hint)) },
        )
    }
}

/**
 * While the lab model is busy the target list is empty, so nothing can be selected and execute
 * stays disabled until it settles.
 */
@Composable
fun RemoteJobApproval(vm: RegistrationViewModel, lab: LabViewModel) {
    val state by vm.state.collectAsState()
    val labState by lab.state.collectAsState()
    val targets = if (labState.busy) emptyList<RemoteTarget>() else lab.remoteTargets()
    RemoteJobApproval(state, targets, vm::answerRemoteJob)
}

/**
 * Draws nothing when there is no pending remote job.
 */
@Composable
internal fun RemoteJobApproval(
    state: RegistrationState,
    targets: List<RemoteTarget>,
    onAnswer: (String?) -> Unit,
) {
    val job = state.remoteJob ?: return
    // Keyed on job.id, so a new job starts with no selected target and a fresh countdown.
    var selectedTarget by remember(job.id) { mutableStateOf<String?>(null) }
    // Starts at 0, which keeps both buttons disabled until the first pass of the effect below sets
    // the real value.
    var remaining by remember(job.id) { mutableStateOf(0) }
    // Recomputes the countdown every second and restarts for a new job id. For example, an expiry
    // 12,500 ms ahead shows 12, and a past expiry is clamped to 0, which disables both answers.
    LaunchedEffect(job.id) {
        while (true) {
            remaining = ((job.expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0L).toInt()
            delay(1_000)
        }
    }
    // An empty onDismissRequest means back or an outside tap cannot close the dialog; only execute
    // or reject answer it. Execute also needs the chosen id to be among the current targets' ids,
    // so a target that drops out of the list disables it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(
                onClick = { onAnswer(selectedTarget) },
                enabled = !state.busy && remaining > 0 && selectedTarget in targets.map { it.id },
            ) { Text(stringResource(R.string.remote_job_execute)) }
        },
        dismissButton = {
            TextButton({ onAnswer(null) }, enabled = !state.busy && remaining > 0) {
                Text(stringResource(R.string.reject))
            }
        },
        title = { Text(stringResource(R.string.remote_job_title)) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
            // Repeats the registration details so the user sees which panel is asking.
            Text("${state.organization} · ${state.server}\n${state.label}\n${state.origin}")
            // Picks the title from the operation name; "input.key" and any unlisted operation fall
            // to the else branch and use the key text.
            Text(
                stringResource(
                    when (job.operation) {
                        "screen.capture" -> R.string.remote_job_capture
                        "app.install" -> R.string.remote_job_install
                        "app.launch" -> R.string.remote_job_launch
                        "input.swipe" -> R.string.remote_job_swipe
                        "input.tap" -> R.string.remote_job_tap
                        "screen.stream" -> R.string.remote_job_stream
                        "device.status" -> R.string.remote_job_status
                        "logcat.read" -> R.string.remote_job_logcat
                        else -> R.string.remote_job_key
                    },
                ),
                style = MaterialTheme.typography.titleSmall,
            )
            // Parsed on every recomposition. Each branch reads only the fields its operation
            // carries, and "device.status" or unlisted operations show no detail line.
            val params = JSONObject(job.paramsJson)
            when (job.operation) {
                "screen.capture" -> Text(stringResource(R.string.screen_tools))
                "app.install" -> Text("${params.getString("package_name")} (v${params.getLong("version_code")})")
                "app.launch" -> Text(params.getString("package_name"))
                "input.swipe" -> Text(
                    "(${params.getInt("x1")}, ${params.getInt("y1")}) → " +
                        "(${params.getInt("x2")}, ${params.getInt("y2")}) " +
                        "[${params.getInt("milliseconds")} ms]",
                )
                "input.tap" -> Text("x: ${params.getInt("x")} · y: ${params.getInt("y")}")
                "input.key" -> Text(stringResource(R.string.remote_job_key_code, params.getInt("key_code")))
                "screen.stream" -> Text(stringResource(R.string.remote_stream_hint, params.getInt("seconds")))
                "logcat.read" -> Text(stringResource(R.string.remote_logcat_hint, params.getInt("lines")))
            }
            Hint(stringResource(R.string.remote_job_target_hint))
            // One radio button per target, matched by id; the selection stays local until execute
            // passes it to onAnswer.
            targets.forEach { target ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selectedTarget == target.id,
                        onClick = { selectedTarget = target.id },
                        enabled = !state.busy,
                    )
                    Text(target.label)
                }
            }
            // Explains why execute cannot be enabled when no target is offered.
            if (targets.isEmpty()) Hint(stringResource(R.string.remote_job_no_target))
            // Shows the whole seconds left, truncated by the integer division above.
            Text(stringResource(R.string.remote_check_seconds, remaining))
        }
        },
    )
}

/**
 * Connects the approval dialog to the view model: a true or false answer goes to answerCheck.
 */
@Composable
fun ConnectionCheckApproval(vm: RegistrationViewModel) {
    val state by vm.state.collectAsState()
    ConnectionCheckApproval(state, vm::answerCheck)
}

/**
 * Draws nothing when there is no pending connection check.
 */
@Composable
internal fun ConnectionCheckApproval(state: RegistrationState, onAnswer: (Boolean) -> Unit) {
    val check = state.check ?: return
    // Held as Long and converted to Int only for the message, since it comes straight from the
    // millisecond difference.
    var remaining by remember(check.id) { mutableStateOf(0L) }
    // Same per-second countdown as the job dialog, restarted when a new check id arrives.
    LaunchedEffect(check.id) {
        while (true) {
            remaining = ((check.expiresAt - System.currentTimeMillis()) / 1_000L).coerceAtLeast(0L)
            delay(1_000)
        }
    }
    // Not dismissable. Approve and decline are both disabled while busy or once the countdown
    // reaches 0, so an expired check cannot be answered from here.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton({ onAnswer(true) }, enabled = !state.busy && remaining > 0) {
                Text(stringResource(R.string.remote_check_approve))
            }
        },
        dismissButton = {
            TextButton({ onAnswer(false) }, enabled = !state.busy && remaining > 0) {
                Text(stringResource(R.string.remote_check_decline))
            }
        },
        title = { Text(stringResource(R.string.remote_check_title)) },
        text = {
            Column {
                // Identifies the registration the check claims to come from, so the user can
                // compare it before approving.
                Text("${state.organization} · ${state.server}\n${state.label}\n${state.origin}")
                Hint(stringResource(R.string.remote_check_hint))
                Text(stringResource(R.string.remote_check_seconds, remaining.toInt()))
            }
        },
    )
}
