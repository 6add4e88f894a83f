package com.quadanix.server.remote

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.quadanix.server.MainActivity
import com.quadanix.server.R
import com.quadanix.server.ServerApplication
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.panel.PanelStandIn

// Waits with the main looper's clock running, so presence polls every five (fake) seconds.
internal fun until(condition: () -> Boolean) {
    val end = System.nanoTime() + 20_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        // Each pass moves the main looper on 100 ms so delayed main-thread work runs, then sleeps
        // 20 ms of real time so other threads can answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

// The run trusts the panel's certificate through the JVM's trust settings, as a hand run does.
internal fun startPanel() = PanelStandIn().start().also { it.trustSettings().forEach(System::setProperty) }

internal fun register(vm: RegistrationViewModel, panel: PanelStandIn, approve: Boolean = true) {
    vm.inspect(panel.origin, panel.issueCode(), "bench")
    // confirm() follows only once inspect has produced a preview and finished.
    until { vm.state.value.preview != null && !vm.state.value.busy }
    vm.confirm()
    until { vm.state.value.registered }
    // Approval comes after registration; passing false leaves the device awaiting approval on the
    // panel.
    if (approve) panel.approve()
}

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance per test, so each test gets its own panel, closed in close().
     */
    private val panel = startPanel()
    private val app get() = rule.activity.application as ServerApplication
    /**
     * A getter, so each use reads app.registration afresh, including after the view model store is
     * cleared.
     */
    private val vm get() = app.registration

    @After fun close() = panel.close()

    private fun text(id: Int) = rule.activity.getString(id)
    private fun shown(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun answer(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    // What the scanner activity hands back for a scanned QR code.
    private fun scan(payload: String) {
        click(text(R.string.remote_scan_qr))
        val shadow = shadowOf(rule.activity)
        // Feeds the payload back as the result of the intent the scan button started.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", payload))
    }

    @Test fun registersByTypedCodeOrQrAndRevokesAfterConfirm() {
        rule.onNode(hasText(text(R.string.settings)) and isSelectable()).performClick()
        rule.onNode(hasSetTextAction() and hasText(text(R.string.remote_panel_url))).performTextInput(panel.origin)
        // The test expects a code the panel never issued to show the expired message.
        rule.onNode(hasSetTextAction() and hasText(text(R.string.remote_code))).performTextInput("AAAA-BBBB-CCCC-DDDD")
        click(text(R.string.remote_inspect))
        shown(text(R.string.remote_code_expired))
        // Right kind but no other fields: the test expects the QR error.
        scan("{\"kind\":\"servernox.quadanix.enrollment\"}")
        shown(text(R.string.remote_qr_error))
        // A scan fills the fields; inspecting is still a separate click.
        scan(panel.qrPayload(panel.issueCode()))
        click(text(R.string.remote_inspect))
        shown("${PanelStandIn.ORGANIZATION} · ${PanelStandIn.SERVER}")
        answer(text(R.string.remote_register))
        shown(text(R.string.remote_registered))
        // No label is typed on this path; the panel records Build.MODEL.
        assertEquals(Build.MODEL, panel.devices().single().getString("label"))

        click(text(R.string.remote_revoke))
        shown(text(R.string.remote_revoke_title))
        answer(text(R.string.remote_revoke))
        shown(text(R.string.remote_unregistered))
        assertEquals("revoked", panel.devices().single().getString("status"))
    }

    @Test fun lostClaimStaysPendingAcrossRestartToRetryOrStartOver() {
        fun claimLost(vm: RegistrationViewModel) {
            vm.inspect(panel.origin, panel.issueCode(), "bench")
            until { vm.state.value.preview != null && !vm.state.value.busy }
            // The panel handles the claim but its answer is lost, so the device exists there while
            // the app stays pending.
            panel.dropNext("/enrollment/claim", handled = true)
            vm.confirm()
            until { vm.state.value.pending && !vm.state.value.busy }
        }
        claimLost(vm)
        // The discarded claim's device stays on the panel, which makes two devices below.
        vm.discardPending()
        until { !vm.state.value.pending }
        claimLost(vm)
        // Clearing the store stands for a restart; the pending claim must come back from storage.
        app.viewModelStore.clear()
        assertTrue(vm.state.value.pending)
        vm.retryPending()
        until { vm.state.value.registered }
        // The retried claim got the device the lost answer had made; the discarded one stays apart.
        assertEquals(2, panel.devices().size)

        // "{" is unparsable JSON, which must lock storage rather than reset it.
        File(app.noBackupFilesDir, "registration.json").writeText("{")
        app.viewModelStore.clear()
        assertTrue(vm.state.value.storageLocked)
        assertEquals("REGISTRATION_STORAGE_ERROR", vm.state.value.error)
    }

    @Test fun presenceServiceShowsItsStatusAndStopsFromItsNotification() {
        // Unapproved, so the notification first shows the approval status.
        register(vm, panel, approve = false)
        vm.start()
        val service = Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val manager = app.getSystemService(NotificationManager::class.java)
        fun notification() = shadowOf(manager).getNotification(PresenceService.NOTIFICATION)
        fun status() = notification().extras.getString(Notification.EXTRA_TEXT)
        until { status() == text(R.string.presence_approval) }
        panel.approve()
        until { status() == text(R.string.presence_online) }
        // One lost presence call is enough to show the connecting status.
        panel.dropNext("/device/presence")
        until { status() == text(R.string.presence_connecting) }

        // Delivers the notification's first action as a second start command.
        service.get().onStartCommand(shadowOf(notification().actions[0].actionIntent).savedIntent, 0, 2)
        until { !panel.devices().single().getBoolean("online") }
        assertFalse(vm.state.value.enabled)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun checksAreAnsweredYesOrNoAndAnUnsentAnswerIsResent() {
        register(vm, panel)
        vm.start()
        until { vm.state.value.online }
        fun check(button: Int) {
            panel.queueCheck()
            vm.checkPending()
            shown(text(R.string.remote_check_title))
            answer(text(button))
            until { vm.state.value.check == null && !vm.state.value.busy }
        }
        check(R.string.remote_check_approve)
        check(R.string.remote_check_decline)
        panel.dropNext("/device/check-response")
        check(R.string.remote_check_approve)
        // The test expects three answers, without the dropped send.
        assertTrue(vm.state.value.resultPending)
        vm.resendCheckResponse()
        until { !vm.state.value.resultPending }
        val answers = panel.received("/device/check-response")
        assertEquals(listOf(true, false, true), answers.map { it.getBoolean("approved") })
        // Approving sends a snapshot with the label; declining sends null.
        assertEquals("bench", answers[0].getJSONObject("snapshot").getString("label"))
        assertTrue(answers[1].isNull("snapshot"))
    }
}
