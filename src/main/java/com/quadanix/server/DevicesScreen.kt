package com.quadanix.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quadanix.server.access.AccessPhase
import com.quadanix.server.access.AccessStatus
import com.quadanix.server.access.Target
import com.quadanix.server.ui.Badge
import com.quadanix.server.ui.Fold
import com.quadanix.server.ui.Hint
import com.quadanix.server.ui.MenuRow
import com.quadanix.server.ui.Section
import org.json.JSONObject

@Composable
fun DevicesScreen(vm: LabViewModel, state: LabState) {
    val discovery by vm.discovery.state.collectAsState()
    // Discovery stops when the page leaves, e.g. on a switch to Tools.
    DisposableEffect(vm) { DevicesOnDispose(vm) }
    var label by rememberSaveable { mutableStateOf("") }
    var host by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    // The form empties once the list grows, so a refused address stays in it to be corrected.
    var saved by rememberSaveable { mutableIntStateOf(state.targets.size) }
    LaunchedEffect(state.targets.size) {
        if (state.targets.size > saved) {
            label = ""
            host = ""
            port = ""
        }
        saved = state.targets.size
    }
    Text(stringResource(R.string.devices), style = MaterialTheme.typography.headlineSmall)
    Hint(stringResource(R.string.device_overview))
    ThisDevice(vm, state)
    Section(stringResource(R.string.wireless_adb), R.drawable.ic_wifi) {
        Hint(stringResource(R.string.wireless_adb_detail))
        if (discovery.searching) {
            OutlinedButton(onClick = devicesStopDiscovery(vm.discovery), modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.stop_search))
            }
            Hint(stringResource(R.string.discovery_searching))
        } else {
            Button(onClick = devicesStartDiscovery(vm.discovery), modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.search_network))
            }
            Hint(stringResource(R.string.discovery_hint))
        }
        if (discovery.failed) Text(stringResource(R.string.discovery_failed), color = MaterialTheme.colorScheme.error)
        if (discovery.devices.isNotEmpty()) Text(stringResource(R.string.network_devices), style = MaterialTheme.typography.titleSmall)
        // Choosing a row fills the add form with its name, host and connection port.
        discovery.devices.forEach { device ->
            val detail = listOfNotNull(
                device.host,
                device.connectionPort?.let { stringResource(R.string.connection_port_value, it) },
                device.pairingPort?.let { stringResource(R.string.pairing_port_value, it) },
            ).joinToString(" · ")
            MenuRow(R.drawable.ic_wifi, device.name, detail) {
                label = device.name
                host = device.host
                port = device.connectionPort?.toString().orEmpty()
            }
        }
    }
    Section(stringResource(R.string.saved_devices), R.drawable.ic_device) {
        if (state.targets.isEmpty()) Hint(stringResource(R.string.saved_empty))
        state.targets.forEachIndexed { index, target ->
            key(target.id) {
                if (index > 0) HorizontalDivider()
                SavedDevice(vm, state, target)
            }
        }
    }
    Section(stringResource(R.string.add_device), R.drawable.ic_wifi) {
        Hint(stringResource(R.string.add_device_hint))
        OutlinedTextField(
            value = label,
            onValueChange = { label = it.take(80) },
            modifier = Modifier.fillMaxWidth().testTag("device_label"),
            label = { Text(stringResource(R.string.device_label)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = host,
            onValueChange = { host = it.trim().take(100) },
            modifier = Modifier.fillMaxWidth().testTag("device_host"),
            label = { Text(stringResource(R.string.private_address)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        PortField(port, { port = it }, stringResource(R.string.connect_port), Modifier.fillMaxWidth().testTag("device_port"))
        Hint(stringResource(R.string.connect_port_hint))
        Button(
            onClick = { vm.addTarget(label, host, port) },
            enabled = !state.busy && host.isNotEmpty() && port.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().testTag("add_device"),
        ) { Text(stringResource(R.string.add_device)) }
    }
}

@Composable
private fun ThisDevice(vm: LabViewModel, state: LabState) {
    val context = LocalContext.current
    val status = state.statuses[LabViewModel.LOCAL] ?: AccessStatus(AccessPhase.DISCONNECTED)
    Section(stringResource(R.string.this_device), R.drawable.ic_shield) {
        Hint(stringResource(R.string.this_device_detail))
        Badge(statusText(status), statusColor(status.phase))
        Hint(
            stringResource(
                when (status.phase) {
                    AccessPhase.NOT_INSTALLED -> R.string.shizuku_install_hint
                    AccessPhase.NOT_RUNNING -> R.string.shizuku_start_hint
                    AccessPhase.NEEDS_PERMISSION, AccessPhase.DENIED -> R.string.shizuku_permission_hint
                    AccessPhase.UNSUPPORTED -> R.string.shizuku_update_hint
                    AccessPhase.READY -> R.string.shizuku_ready_hint
                    else -> R.string.shizuku_detail
                },
            ),
        )
        when (status.phase) {
            AccessPhase.NEEDS_PERMISSION, AccessPhase.DENIED, AccessPhase.DISCONNECTED, AccessPhase.FAILED ->
                Button(onClick = devicesRequestShizuku(vm), enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.shizuku_allow))
                }
            AccessPhase.READY ->
                OutlinedButton(onClick = { vm.disconnect(LabViewModel.LOCAL) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.disconnect))
                }
            else -> {}
        }
        // A missing or outdated Shizuku leads to its download page; an installed one that is not
        // running or refused access is opened, falling back to the download page.
        when (status.phase) {
            AccessPhase.NOT_INSTALLED, AccessPhase.UNSUPPORTED -> TextButton(onClick = { openLink(context, "https://shizuku.rikka.app/download/") }) {
                Text(stringResource(R.string.shizuku_install))
            }
            AccessPhase.NOT_RUNNING, AccessPhase.DENIED -> TextButton(onClick = {
                val launch = context.packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
                if (launch != null) runCatching { context.startActivity(launch) } else openLink(context, "https://shizuku.rikka.app/download/")
            }) { Text(stringResource(R.string.shizuku_open)) }
            else -> {}
        }
    }
}

@Composable
private fun SavedDevice(vm: LabViewModel, state: LabState, target: Target) {
    // A paired target that has not connected in this run has no status yet and shows as paired.
    val status = state.statuses[target.id] ?: if (target.paired) AccessStatus(AccessPhase.PAIRED) else null
    var connectPort by rememberSaveable { mutableStateOf(target.port.toString()) }
    var pairPort by rememberSaveable { mutableStateOf("") }
    var pairCode by remember { mutableStateOf("") }
    var confirmRemove by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(target.label, style = MaterialTheme.typography.titleSmall)
                Hint("${target.host}:${target.port}")
            }
            status?.let { Badge(statusText(it), statusColor(it.phase)) }
        }
        if (status?.phase == AccessPhase.READY) {
            OutlinedButton(onClick = { vm.disconnect(target.id) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.disconnect))
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PortField(connectPort, { connectPort = it }, stringResource(R.string.connect_port), Modifier.weight(1f))
                Button(onClick = { vm.connect(target, connectPort) }, enabled = !state.busy && connectPort.isNotEmpty()) {
                    Text(stringResource(R.string.connect))
                }
            }
            Fold(stringResource(R.string.pair_device), stringResource(R.string.pair_notice), R.drawable.ic_shield) {
                PortField(pairPort, { pairPort = it }, stringResource(R.string.pair_port), Modifier.fillMaxWidth())
                // The code is the six digits the device shows next to its pairing port.
                OutlinedTextField(
                    value = pairCode,
                    onValueChange = { pairCode = it.filter { c -> c in '0'..'9' }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.pair_code)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                Button(
                    onClick = {
                        vm.pair(target, pairPort, pairCode)
                        pairCode = ""
                    },
                    enabled = !state.busy && pairPort.isNotEmpty() && pairCode.length == 6,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.pair)) }
            }
        }
        TextButton(onClick = { confirmRemove = true }, enabled = !state.busy) { Text(stringResource(R.string.remove)) }
    }
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    vm.remove(target)
                }) { Text(stringResource(R.string.remove)) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(target.label) },
            text = { Text(stringResource(R.string.remove_confirm, target.label)) },
        )
    }
}

/**
 * Only ASCII digits are kept, at most five of them, as in the tap fields.
 */
@Composable
private fun PortField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter { c -> c in '0'..'9' }.take(5)) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

@Composable
private fun statusText(status: AccessStatus): String = when (status.phase) {
    AccessPhase.NOT_INSTALLED -> stringResource(R.string.status_not_installed)
    AccessPhase.NOT_RUNNING -> stringResource(R.string.status_not_running)
    AccessPhase.NEEDS_PERMISSION -> stringResource(R.string.status_permission)
    AccessPhase.DENIED -> stringResource(R.string.status_denied)
    AccessPhase.UNSUPPORTED -> stringResource(R.string.status_unsupported)
    AccessPhase.CONNECTING -> stringResource(R.string.status_connecting)
    AccessPhase.READY -> stringResource(R.string.status_ready)
    AccessPhase.FAILED -> stringResource(R.string.status_failed, status.code)
    AccessPhase.DISCONNECTED -> stringResource(R.string.status_disconnected)
    AccessPhase.PAIRED -> stringResource(R.string.status_paired)
}

@Composable
private fun statusColor(phase: AccessPhase): Color = when (phase) {
    AccessPhase.READY -> MaterialTheme.colorScheme.primary
    AccessPhase.PAIRED, AccessPhase.CONNECTING, AccessPhase.NEEDS_PERMISSION -> MaterialTheme.colorScheme.tertiary
    AccessPhase.DISCONNECTED -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> MaterialTheme.colorScheme.error
}

/**
 * One device's info, a JSON object such as {"model": "Pixel 8", "sdk": "35"}, as label and value
 * rows in the object's order; text that is not a JSON object shows nothing.
 */
@Composable
fun DeviceInfo(info: String) {
    val rows = remember(info) {
        runCatching { JSONObject(info).let { json -> json.keys().asSequence().map { it to json.optString(it) }.toList() } }
            .getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        HorizontalDivider()
        rows.forEach { (name, value) ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(name, Modifier.weight(0.4f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
