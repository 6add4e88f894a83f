package com.quadanix.server

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadanix.server.remote.RegistrationViewModel
import com.quadanix.server.ui.MenuRow

@Composable
fun Lab(lab: LabViewModel, registration: RegistrationViewModel) {
    val state by lab.state.collectAsState()
    val remote by registration.state.collectAsState()
    var page by rememberSaveable { mutableStateOf(Page.Devices) }
    // The open tool is kept while other pages are shown; null lists the tools.
    var tool by rememberSaveable { mutableStateOf<Tool?>(null) }
    // Back inside a tool returns to the list of tools instead of leaving the app.
    BackHandler(enabled = page == Page.Tools && tool != null) { tool = null }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Page.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = page == entry,
                        onClick = { page = entry },
                        icon = { entry.icon?.let { Icon(painterResource(it), contentDescription = null) } },
                        label = { Text(stringResource(entry.title)) },
                    )
                }
            }
        },
    ) { padding ->
        // Progress and the error stay above the scrolling page, so they show wherever it is scrolled.
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.error.isNotEmpty()) LabError(state.error, clearErrorAction(lab))
            // Keyed on the page so each page opens scrolled to its top.
            key(page) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    when (page) {
                        Page.Devices -> DevicesScreen(lab, state)
                        Page.Tools -> {
                            val current = tool
                            if (current == null) {
                                Tool.entries.forEach { entry ->
                                    MenuRow(entry.icon, stringResource(entry.title), stringResource(entry.subtitle)) { tool = entry }
                                }
                            } else {
                                TextButton(onClick = { tool = null }) { Text("‹ ${stringResource(R.string.operations)}") }
                                ToolScreen(current, lab, state) { page = Page.Devices }
                            }
                        }
                        Page.Gallery -> Gallery(lab, state)
                        Page.History -> History(state)
                        Page.Settings -> SettingsScreen(registration)
                    }
                }
            }
        }
    }
    // Shown over every page; RemoteJobApproval lists the lab's targets, so it is composed only
    // while a job waits for an answer.
    if (remote.remoteJob != null) RemoteJobApproval(registration, lab)
    if (remote.check != null) ConnectionCheckApproval(registration)
}

@Composable
private fun LabError(code: String, onDismiss: () -> Unit) {
    // Codes with no message of their own show the code itself, e.g. "TARGET_LIMIT".
    val message = when (code) {
        "PRIVATE_ADDRESS_REQUIRED" -> stringResource(R.string.error_address)
        "INVALID_PORT" -> stringResource(R.string.error_port)
        "INVALID_PAIRING_CODE" -> stringResource(R.string.error_pair_code)
        "PAIR_DEVICE_FIRST" -> stringResource(R.string.error_pair_first)
        "DEVICE_IDENTITY_MISMATCH" -> stringResource(R.string.error_identity)
        "SELECT_DEVICE" -> stringResource(R.string.error_selection)
        else -> stringResource(R.string.error_code, code)
    }
    Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.errorContainer) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f).padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.dismiss)) }
        }
    }
}

/**
 * Opens url in whatever handles it; with no such app the call does nothing.
 */
internal fun openLink(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
    }
}

/**
 * Opens the system's developer options, where wireless debugging is switched on; a system without
 * that screen does nothing.
 */
internal fun openDeveloperSettings(context: Context) {
    try {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
    } catch (_: ActivityNotFoundException) {
    }
}
