/*
 * Compose screens for a device lab: a banner naming the selected targets, one panel per tool, an
 * APK install flow with a confirmation dialog, a paged capture gallery, a job history list and a
 * settings menu. Each screen reads a LabState snapshot and sends actions to LabViewModel, mostly
 * through perform with an action name and optional arguments, so the screens keep only small local
 * input state. ToolScreen computes one readiness flag and hands it to InstallScreen, so all tool
 * buttons are gated the same way. The action names sent here are the same keys that History turns
 * back into labels.
 */
package com.quadanix.server

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.quadanix.server.access.AccessPhase
import com.quadanix.server.access.AccessRules
import com.quadanix.server.remote.RegistrationViewModel
import com.quadanix.server.ui.Badge
import com.quadanix.server.ui.EmptyState
import com.quadanix.server.ui.Fold
import com.quadanix.server.ui.Hint
import com.quadanix.server.ui.MenuRow
import com.quadanix.server.ui.Section
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReadyDevicesBanner(state: LabState, onDevices: () -> Unit) {
    val thisDevice = stringResource(R.string.this_device)
    // The title carries the count of ready targets, and each id is resolved to its target's label.
    // An id with no matching target falls back to the this_device string, so ids [a, x] where only
    // a has the label "Pixel" read "Pixel · " followed by that string.
    Section(stringResource(R.string.selected_devices, state.readyTargets.size), R.drawable.ic_device) {
        Hint(
            if (state.readyTargets.isEmpty()) stringResource(R.string.select_devices_first)
            else state.readyTargets.joinToString(" · ") { id -> state.targets.firstOrNull { it.id == id }?.label ?: thisDevice },
        )
        TextButton(onClick = onDevices) { Text(stringResource(R.string.change_selection)) }
    }
}

@Composable
fun ToolScreen(tool: Tool, vm: LabViewModel, state: LabState, onDevices: () -> Unit) {
    // A tool can run only when nothing is busy, at least one target is selected and every selected
    // target reports READY. A target with no status entry yields null, which is not READY, so it
    // blocks the tools.
    val ready = !state.busy && state.readyTargets.isNotEmpty() &&
        state.readyTargets.all { state.statuses[it]?.phase == AccessPhase.READY }
    ReadyDevicesBanner(state, onDevices)
    when (tool) {
        Tool.Status -> Section(stringResource(tool.title), tool.icon) {
            Hint(stringResource(tool.subtitle))
            Button(onClick = { vm.perform("status") }, enabled = ready, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.refresh_status))
            }
            // Info cards appear only for selected targets that already have an entry in
            // state.info; targets that were never refreshed show nothing.
            state.readyTargets.forEach { id ->
                state.info[id]?.let { info ->
                    DeviceInfo(info)
                }
            }
        }
        Tool.Launch -> {
            // Kept with rememberSaveable, so the typed package name survives recreation of the
            // activity.
            var input by rememberSaveable { mutableStateOf("") }
            Section(stringResource(tool.title), tool.icon) {
                Hint(stringResource(tool.subtitle))
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it.trim().take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.package_name)) },
                    singleLine = true,
                )
                // The button stays disabled until AccessRules.packages accepts the trimmed text,
                // so perform never receives text that rule rejects. The 200-character cap is
                // applied while typing.
                Button(
                    onClick = { vm.perform("launch", input) },
                    enabled = ready && AccessRules.packages.matches(input),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.launch_app)) }
            }
        }
        Tool.Input -> {
            var x by rememberSaveable { mutableStateOf("") }
            var y by rememberSaveable { mutableStateOf("") }
            Section(stringResource(R.string.navigation_keys), tool.icon) {
                Hint(stringResource(tool.subtitle))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    FilledTonalButton(onClick = { vm.perform("home") }, enabled = ready, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.home))
                    }
                    FilledTonalButton(onClick = { vm.perform("back") }, enabled = ready, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.back))
                    }
                }
            }
            Section(stringResource(R.string.tap), tool.icon) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only ASCII digits are kept, at most five of them.
                    OutlinedTextField(
                        value = x,
                        onValueChange = { x = it.filter { c -> c in '0'..'9' }.take(5) },
                        modifier = Modifier.weight(1f),
                        label = { Text("X") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = y,
                        onValueChange = { y = it.filter { c -> c in '0'..'9' }.take(5) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Y") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                // The input filter allows up to five digits, which can exceed 32767, so the range
                // check here does the real bounding. An empty field gives null, which lies in no
                // range, so "40000" and "" both keep the button disabled. Coordinates reach
                // perform as the filtered strings, not as numbers.
                Button(
                    onClick = { vm.perform("tap", x = x, y = y) },
                    enabled = ready && x.toIntOrNull() in 0..32767 && y.toIntOrNull() in 0..32767,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.tap)) }
            }
        }
        Tool.Capture -> Section(stringResource(tool.title), tool.icon) {
            Hint(stringResource(tool.subtitle))
            Button(onClick = { vm.perform("capture") }, enabled = ready, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.capture))
            }
            OutlinedButton(onClick = { vm.perform("snapshot") }, enabled = ready, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.check_ui_tree))
            }
        }
        Tool.Install -> InstallScreen(vm, state, ready)
    }
}

/**
 * Installing takes two steps. The first button snapshots the ready targets and the APK's sha256
 * into reviewing. The dialog's confirm button then checks that both still match live state before
 * it calls perform with that snapshot as expectedTargets.
 */
@Composable
private fun InstallScreen(vm: LabViewModel, state: LabState, ready: Boolean) {
    // Selection and APK digest captured when the install was requested.
    var reviewing by remember { mutableStateOf<Pair<Set<String>, String>?>(null) }
    // GetContent gives a null uri when the user cancels; in that case nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(vm::importApk)
    }
    Section(stringResource(R.string.install_apk), R.drawable.ic_package) {
        Hint(stringResource(R.string.apk_only))
        // The MIME filter accepts any file, so checking that the file is an APK is left to
        // importApk.
        OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.choose_apk))
        }
        // Returns from the Section body only, so with no imported APK the section shows just the
        // hint and the chooser button.
        val apk = state.apk ?: return@Section
        Text(apk.packageName, style = MaterialTheme.typography.titleSmall)
        Badge(stringResource(R.string.version_code_value, apk.versionCode))
        Button(onClick = { reviewing = state.readyTargets.toSet() to apk.sha256 }, enabled = ready, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.install_apk))
        }
        // Re-importing another APK or changing the selection while the dialog is open disables
        // confirm and shows the disconnection hint, instead of installing to a set the user did
        // not review.
        reviewing?.let { (selection, digest) ->
            AlertDialog(
                onDismissRequest = { reviewing = null },
                confirmButton = {
                    TextButton(
                        enabled = ready && state.readyTargets == selection && apk.sha256 == digest,
                        onClick = {
                            reviewing = null
                            vm.perform("install", expectedTargets = selection)
                        },
                    ) { Text(stringResource(R.string.confirm)) }
                },
                dismissButton = { TextButton(onClick = { reviewing = null }) { Text(stringResource(android.R.string.cancel)) } },
                title = { Text(stringResource(R.string.install_apk)) },
                text = {
                    Column {
                        // Ids with no matching target show a fixed fallback label here, not the
                        // this_device string used by the banner.
                        val names = selection.joinToString("\n") { id -> state.targets.firstOrNull { it.id == id }?.label ?: "Shizuku" }
                        Text(stringResource(R.string.install_confirm, apk.packageName, apk.versionCode, selection.size, names))
                        if (state.readyTargets != selection || apk.sha256 != digest) Hint(stringResource(R.string.selection_disconnected))
                    }
                },
            )
        }
    }
}

@Composable
fun Gallery(vm: LabViewModel, state: LabState) {
    val context = LocalContext.current
    // EmptyState is returned as this composable's Unit result, so nothing below is composed when
    // there are no captures.
    if (state.captures.isEmpty()) return EmptyState(R.drawable.ic_gallery, stringResource(R.string.no_captures), stringResource(R.string.gallery_empty_hint))
    Hint(stringResource(R.string.gallery_notice))
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Ceiling division into pages of 12: 25 captures give (25 + 11) / 12 = 3 pages, and 24 give 2.
    val pages = ((state.captures.size + 11) / 12).coerceAtLeast(1)
    // Deleting captures can shrink pages below the current page. For example, page index 2 with
    // the count falling to 24 makes pages 2, and page is clamped to 1.
    LaunchedEffect(pages) { if (page >= pages) page = pages - 1 }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        TextButton(onClick = { page-- }, enabled = page > 0) { Text("‹") }
        Text("${page + 1}/$pages", Modifier.padding(12.dp), style = MaterialTheme.typography.labelLarge)
        TextButton(onClick = { page++ }, enabled = page + 1 < pages) { Text("›") }
    }
    // The last element of captures is shown first. Page 1 shows reversed positions 12 to 23, and
    // the last page may hold fewer than 12.
    state.captures.asReversed().drop(page * 12).take(12).forEach { capture ->
        key(capture.id) {
            // Decoding runs on the IO dispatcher and restarts only when the capture id changes.
            // Any failure becomes null, so that capture simply shows no image.
            val image by produceState<Bitmap?>(null, capture.id) {
                value = withContext(Dispatchers.IO) {
                    runCatching { decodeCaptureBitmap(capture, vm) }.getOrNull()
                }
            }
            Section(capture.label, R.drawable.ic_gallery) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Badge("${capture.width} × ${capture.height}")
                    Hint(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(capture.createdAt)))
                }
                image?.let { Image(it.asImageBitmap(), capture.label, Modifier.fillMaxWidth().heightIn(max = 300.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The authority must match a FileProvider declared for that name.
                    // getUriForFile throws if the capture file lies outside the provider's
                    // configured paths.
                    FilledTonalButton(onClick = {
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", vm.captureFile(capture))
                        runCatching {
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                    null,
                                ),
                            )
                        }
                    }) { Text(stringResource(R.string.share)) }
                    // Deletion is blocked while busy, but sharing is not.
                    TextButton(onClick = { vm.deleteCapture(capture) }, enabled = !state.busy) { Text(stringResource(R.string.delete)) }
                }
            }
        }
    }
}

@Composable
fun History(state: LabState) {
    if (state.jobs.isEmpty()) return EmptyState(R.drawable.ic_history, stringResource(R.string.no_jobs), stringResource(R.string.history_empty_hint))
    Hint(stringResource(R.string.history_result_hint))
    // The last 50 jobs are shown, starting with the final list element; older entries are not
    // reachable from this screen.
    state.jobs.asReversed().take(50).forEach { job ->
        key(job.id) {
            // Label resolution falls through three steps: a known target's label, then the
            // this_device string for the LOCAL id, then the raw target id.
            val label = state.targets.firstOrNull { it.id == job.targetId }?.label
                ?: if (job.targetId == LabViewModel.LOCAL) stringResource(R.string.this_device) else job.targetId
            Section(label, R.drawable.ic_history) {
                Text(
                    stringResource(
                        when (job.action) {
                            "launch" -> R.string.launch_app
                            "status" -> R.string.refresh_status
                            "tap" -> R.string.tap
                            "back" -> R.string.back
                            "home" -> R.string.home
                            "snapshot" -> R.string.check_ui_tree
                            "capture" -> R.string.capture
                            "install" -> R.string.install_apk
                            else -> R.string.operations
                        },
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Badge(
                    text = stringResource(
                        when (job.state) {
                            "passed" -> R.string.job_passed
                            "unknown" -> R.string.job_unknown
                            "interrupted" -> R.string.job_interrupted
                            "running" -> R.string.job_running
                            else -> R.string.job_failed
                        },
                    ),
                    color = when (job.state) {
                        "passed" -> MaterialTheme.colorScheme.primary
                        "unknown", "running" -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.error
                    },
                )
                // The time is shown in the default locale's short date and time style, from the
                // job's startedAt milliseconds.
                Hint(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(job.startedAt)))
                // The code line is left out when it is empty.
                if (job.code.isNotEmpty()) Hint(job.code)
            }
        }
    }
}

@Composable
fun SettingsScreen(registration: RegistrationViewModel) {
    val context = LocalContext.current
    RegistrationSettings(registration)
    MenuRow(R.drawable.ic_shield, stringResource(R.string.shizuku_open), stringResource(R.string.shizuku_settings_detail)) {
        // The launch intent is null when that package is not installed or exposes no launcher
        // entry. In that case openLink opens a fixed web address instead. Errors when starting an
        // installed package are swallowed.
        val launch = context.packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
        if (launch != null) runCatching { context.startActivity(launch) } else openLink(context, "https://shizuku.rikka.app/download/")
    }
    MenuRow(R.drawable.ic_wifi, stringResource(R.string.open_developer_settings), stringResource(R.string.developer_settings_detail)) {
        openDeveloperSettings(context)
    }
    Section(stringResource(R.string.about), R.drawable.ic_device) {}
    Fold(stringResource(R.string.local_access), stringResource(R.string.local_access_summary), R.drawable.ic_shield) { }
}
