package com.quadanix.server

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quadanix.server.access.AccessFailure
import com.quadanix.server.access.AccessPhase
import com.quadanix.server.access.JobRecord
import com.quadanix.server.access.LocalTransport
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.DeviceStandIn
import stubs.shizuku.ShizukuStandIn

@RunWith(RobolectricTestRunner::class)
class ShizukuTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()
    private val app get() = rule.activity.application as ServerApplication
    private val lab get() = app.lab

    // The Shizuku API keeps its binder and listeners in statics: each test ends with Shizuku gone.
    @After fun end() {
        app.viewModelStore.clear()
        ShizukuStandIn.stop()
    }

    private fun text(id: Int) = rule.activity.getString(id)
    private fun waitFor(id: Int) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }
    private fun click(id: Int) = rule.onNodeWithText(text(id)).performScrollTo().performClick()
    private fun phase() = lab.state.value.statuses[LabViewModel.LOCAL]?.phase

    // LabViewModel refreshes Shizuku every two seconds of the main looper's clock.
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun allow() {
        ShizukuStandIn.install(app)
        ShizukuStandIn.start(app)
        lab.requestShizuku()
        rule.waitUntil(10_000) { phase() == AccessPhase.READY }
    }

    private fun run(action: String, packageName: String = "", x: String = "", y: String = ""): JobRecord {
        lab.perform(action, packageName, x, y)
        rule.waitUntil(60_000) { !lab.state.value.busy }
        return lab.state.value.jobs.last()
    }

    // The device stand-in's local state, which the user service's commands changed.
    private fun device() = DeviceStandIn(
        System.getenv("DEVICE_STANDIN_STATE")?.let { Paths.get(it) } ?: Paths.get(System.getProperty("java.io.tmpdir"), "device-standin-local"),
        "standin-local",
        "000000",
    )

    @Test fun thisDeviceCardFollowsShizukuToReadyAndDisconnects() {
        waitFor(R.string.status_not_installed)
        ShizukuStandIn.install(app)
        tick()
        waitFor(R.string.status_not_running)
        ShizukuStandIn.start(app)
        waitFor(R.string.status_permission)
        click(R.string.shizuku_allow)
        waitFor(R.string.status_ready)
        assertEquals(listOf("Shizuku · This device"), lab.remoteTargets().map { it.label })
        click(R.string.disconnect)
        waitFor(R.string.status_disconnected)
        assertEquals(emptyList<Any>(), lab.remoteTargets())
        // Permission stays granted: Allow binds the user service again without asking.
        click(R.string.shizuku_allow)
        waitFor(R.string.status_ready)
        ShizukuStandIn.stop()
        waitFor(R.string.status_not_running)
    }

    @Test fun everyToolRunsOnThisDeviceThroughTheUserService() {
        allow()
        val inputs = device().inputLog().size
        lab.importApk(Uri.fromFile(signedApk(folder.newFolder("apk"), "com.example.local", 2)))
        rule.waitUntil(60_000) { lab.state.value.apk != null }
        val jobs = listOf(
            run("status"), run("launch", "com.example.app"), run("home"), run("back"),
            run("tap", x = "10", y = "20"), run("capture"), run("snapshot"), run("install"),
        )
        assertEquals(List(8) { LabViewModel.LOCAL to "passed" }, jobs.map { it.targetId to it.state })
        assertEquals("2000", JSONObject(lab.state.value.info.getValue(LabViewModel.LOCAL)).getString("uid"))
        assertEquals(listOf("keyevent 3", "keyevent 4", "tap 10 20"), device().inputLog().drop(inputs))
        assertEquals(listOf(1080 to 2400), lab.state.value.captures.map { it.width to it.height })
        assertEquals(2L, device().installedPackages()["com.example.local"])
    }

    @Test fun commandTheDeviceRefusesFailsTheJobWithItsCode() {
        allow()
        val job = run("launch", "com.example.missing")
        assertEquals(listOf("failed", "NO_LAUNCH_ACTIVITY"), listOf(job.state, job.code))
        assertEquals(AccessPhase.READY, phase())
    }

    @Test fun localCommandsGetStdinAndAreCutAtTheirLimitAndTimeout() {
        LocalTransport().use { transport ->
            val output = ByteArrayOutputStream()
            // 100 KB past a 10-byte limit is read away, so the command still ends with its status.
            val status = transport.execute(
                listOf("/bin/sh", "-c", "/bin/cat; /bin/dd if=/dev/zero bs=1000 count=100 2>/dev/null; exit 3"),
                output, 10, input = "abc".byteInputStream(),
            )
            assertEquals(3, status)
            assertEquals("abc" + "\u0000".repeat(7), output.toString("UTF-8"))
            val slow = runCatching { transport.execute(listOf("/bin/sleep", "5"), output, 10, mutation = true, timeoutSeconds = 1) }
            val failure = slow.exceptionOrNull() as AccessFailure
            assertEquals("OPERATION_TIMEOUT" to true, failure.code to failure.unknown)
        }
    }
}
