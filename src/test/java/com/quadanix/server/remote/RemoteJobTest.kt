package com.quadanix.server.remote

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.quadanix.server.MainActivity
import com.quadanix.server.R
import com.quadanix.server.ServerApplication
import com.quadanix.server.signedApk
import com.quadanix.server.access.AccessPhase
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.DeviceStandIn
import stubs.panel.PanelStandIn

@RunWith(RobolectricTestRunner::class)
class RemoteJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val temp = TemporaryFolder()
    private val panel = startPanel()
    /**
     * Lazy because TemporaryFolder only creates its root once the rule has run; newFolder() during
     * construction would fail. "123456" is the pairing code ready() types.
     */
    private val device by lazy { DeviceStandIn(temp.newFolder().toPath(), "remote-serial", "123456").start() }
    private val app get() = rule.activity.application as ServerApplication
    private val vm get() = app.registration

    @After fun close() {
        panel.close()
        device.close()
    }

    // The stand-in device saved, paired and connected through the lab, and presence on.
    private fun ready(): String {
        val lab = app.lab
        fun idle() = until { !lab.state.value.busy }
        // The target's address port is the connect port; pairing uses its own port.
        lab.addTarget("stand-in", "127.0.0.1", device.connectPort().toString())
        idle()
        lab.pair(lab.state.value.targets.single(), device.pairingPort().toString(), "123456")
        idle()
        lab.connect(lab.state.value.targets.single(), device.connectPort().toString())
        idle()
        val id = lab.state.value.targets.single().id
        // Registration only starts once the lab reports READY for the target.
        assertEquals(AccessPhase.READY, lab.state.value.statuses[id]?.phase)
        register(vm, panel)
        vm.start()
        until { vm.state.value.online }
        return id
    }

    private fun offered(id: String) {
        vm.checkPending()
        until { vm.state.value.remoteJob?.id == id && !vm.state.value.busy }
    }

    /**
     * The latest result for that id, as a result can be sent more than once.
     */
    private fun result(id: String): JSONObject? = panel.received("/device/job-result").lastOrNull { it.getString("id") == id }

    private fun run(operation: String, params: JSONObject, target: String?, apk: ByteArray? = null): JSONObject {
        val id = panel.queueJob(operation, params, apk)
        offered(id)
        vm.answerRemoteJob(target)
        // Waiting for busy to clear keeps the next job from overlapping this one.
        until { result(id) != null && !vm.state.value.busy }
        return result(id)!!
    }

    @Test fun eachOperationRunsOnTheChosenWirelessDevice() {
        val target = ready()
        // associate keeps insertion order, which the last assertion compares with the order of the
        // lab's passed jobs.
        val results = listOf(
            "screen.capture" to JSONObject(),
            "app.install" to JSONObject().put("package_name", "com.example.remote").put("version_code", 2),
            "app.launch" to JSONObject().put("package_name", "com.example.app"),
            "input.swipe" to JSONObject().put("x1", 1).put("y1", 2).put("x2", 3).put("y2", 4).put("milliseconds", 300),
            "input.tap" to JSONObject().put("x", 10).put("y", 20),
            "input.key" to JSONObject().put("key_code", 3),
            "screen.stream" to JSONObject().put("seconds", 1),
            "device.status" to JSONObject(),
            "logcat.read" to JSONObject().put("lines", 5),
        ).associate { (operation, params) ->
            operation to run(operation, params, target, if (operation == "app.install") signedApk(temp.newFolder(), "com.example.remote", 2).readBytes() else null)
        }
        results.forEach { (operation, result) -> assertEquals(operation, "succeeded", result.getString("status")) }
        val capture = results.getValue("screen.capture").getJSONObject("output")
        assertEquals(listOf(1080, 2400), listOf(capture.getInt("width"), capture.getInt("height")))
        assertEquals(2L, device.installedPackages()["com.example.remote"])
        // Each input job maps to shell input arguments, e.g. swipe x1 y1 x2 y2 milliseconds.
        assertEquals(listOf("swipe 1 2 3 4 300", "tap 10 20", "keyevent 3"), device.inputLog())
        // A one-second stream is expected to send exactly one frame.
        assertEquals(1, panel.received("/device/job-frame").size)
        assertEquals("remote-serial", results.getValue("device.status").getJSONObject("output").getJSONObject("info").getString("serial"))
        // The lines parameter caps the returned log at 5 lines.
        assertEquals(5, results.getValue("logcat.read").getJSONObject("output").getString("log").lines().size)
        assertEquals(results.keys.toList(), app.lab.state.value.jobs.filter { it.state == "passed" }.map { it.action })
    }

    @Test fun rejectedResentAndMisaddressedJobs() {
        ready()
        // Through the approval dialog: rejected, then allowed on the stand-in with its result lost once.
        val rejected = panel.queueJob("input.tap", JSONObject().put("x", 1).put("y", 1))
        offered(rejected)
        rule.onNode(hasText(rule.activity.getString(R.string.reject)) and hasAnyAncestor(isDialog())).performClick()
        until { result(rejected) != null }
        assertEquals("rejected", result(rejected)!!.getString("status"))

        panel.dropNext("/device/job-result")
        val resent = panel.queueJob("input.key", JSONObject().put("key_code", 4))
        offered(resent)
        // Picks the only selectable entry in the dialog, the saved target, before executing.
        rule.onNode(isSelectable() and hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText(rule.activity.getString(R.string.remote_job_execute)) and hasAnyAncestor(isDialog())).performClick()
        until { vm.state.value.remoteResultPending && !vm.state.value.busy }
        vm.resendRemoteResult()
        until { !vm.state.value.remoteResultPending }
        assertEquals("succeeded", result(resent)!!.getString("status"))
        // Only key 4: the rejected tap never reached the device.
        assertEquals(listOf("keyevent 4"), device.inputLog())

        // Addressed to a random device id, so the app must refuse it and never show the job
        // dialog.
        panel.queueJob("device.status", deviceId = UUID.randomUUID().toString())
        vm.checkPending()
        until { vm.state.value.error == "JOB_IDENTITY_REJECTED" }
        assertNull(vm.state.value.remoteJob)
        rule.onAllNodesWithText(rule.activity.getString(R.string.remote_job_title)).fetchSemanticsNodes().let { assertEquals(0, it.size) }
    }
}
