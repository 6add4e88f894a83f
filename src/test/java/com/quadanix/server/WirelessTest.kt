package com.quadanix.server

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quadanix.server.access.AccessPhase
import com.quadanix.server.access.Target
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.DeviceStandIn

@RunWith(RobolectricTestRunner::class)
class WirelessTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = ApplicationProvider.getApplicationContext<ServerApplication>()
    private val lab get() = app.lab
    private val devices = mutableListOf<DeviceStandIn>()

    @After fun end() {
        app.viewModelStore.clear()
        devices.forEach { it.close() }
    }

    private fun device(state: File, serial: String = "SERIAL-1") =
        DeviceStandIn(state.toPath(), serial, CODE).start().also { devices += it }

    // Work runs on Dispatchers.IO and ends on the main looper, which the test idles until done.
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (lab.state.value.busy && System.currentTimeMillis() < end)
        assertFalse(lab.state.value.busy)
    }

    private fun target() = lab.state.value.targets.single()
    private fun status(target: Target) = lab.state.value.statuses.getValue(target.id)

    private fun connect(port: Int) { lab.connect(target(), port.toString()); settle() }

    private fun perform(action: String, packageName: String = "", x: String = "", y: String = "") =
        lab.perform(action, packageName, x, y).also { settle() }.let { lab.state.value.jobs.last() }

    @Test fun pairConnectRunEachToolAndDisconnect() {
        val device = device(folder.newFolder("device"))
        lab.addTarget("Bench", "127.0.0.1", "5555"); settle()
        lab.pair(target(), device.pairingPort().toString(), "000000"); settle()
        assertEquals("PAIRING_FAILED", lab.state.value.error)
        assertFalse(target().paired)
        lab.pair(target(), device.pairingPort().toString(), CODE); settle()
        assertEquals(AccessPhase.PAIRED, status(target()).phase)

        connect(device.connectPort())
        assertEquals(AccessPhase.READY, status(target()).phase)
        assertEquals("SERIAL-1", target().identity)
        val id = target().id

        assertEquals("passed", perform("status").state)
        val info = JSONObject(lab.state.value.info.getValue(id))
        assertEquals("Physical size: 1080x2400", info.getString("display"))
        assertEquals("2000", info.getString("uid"))
        assertEquals("passed", perform("launch", "com.example.app").state)
        perform("launch", "com.example.missing").let { assertEquals("failed" to "NO_LAUNCH_ACTIVITY", it.state to it.code) }
        perform("home"); perform("back"); perform("tap", x = "10", y = "20")
        assertEquals(listOf("keyevent 3", "keyevent 4", "tap 10 20"), device.inputLog())

        assertEquals("passed", perform("capture").state)
        val capture = lab.state.value.captures.single()
        assertEquals(1080 to 2400, capture.width to capture.height)
        assertTrue(lab.captureFile(capture).length() > 0)
        assertEquals("passed", perform("snapshot").state)

        // The host verifies the APK's signature as a device does: a tampered copy is refused.
        val apk = signedApk(folder.newFolder("apk"), "com.example.tool", 7, launcher = true)
        val tampered = File(folder.root, "tampered.apk").apply { writeBytes(apk.readBytes().also { it[10] = (it[10] + 1).toByte() }) }
        lab.importApk(Uri.fromFile(tampered)); settle()
        assertEquals("INVALID_APK", lab.state.value.error)
        lab.importApk(Uri.fromFile(apk)); settle()
        assertEquals("com.example.tool" to 7L, lab.state.value.apk!!.packageName to lab.state.value.apk!!.versionCode)
        assertEquals("passed", perform("install").state)
        assertEquals(7L, device.installedPackages()["com.example.tool"])
        assertEquals("passed", perform("launch", "com.example.tool").state)

        lab.disconnect(id); settle()
        assertEquals(AccessPhase.DISCONNECTED, status(target()).phase)
        val history = listOf("status", "launch", "launch", "home", "back", "tap", "capture", "snapshot", "install", "launch")
            .map { it to "passed" }.toMutableList().apply { set(2, "launch" to "failed") }
        assertEquals(history, lab.state.value.jobs.map { it.action to it.state })
    }

    @Test fun identityIsKeptAndAnotherSerialOrAnUnpairedCertificateIsRefused() {
        val state = folder.newFolder("device")
        val first = device(state)
        lab.addTarget("Bench", "127.0.0.1", "5555"); settle()
        lab.pair(target(), first.pairingPort().toString(), CODE); settle()
        // A new view model reads the identity back from its store, as after a restart.
        app.viewModelStore.clear()
        connect(first.connectPort())
        assertEquals(AccessPhase.READY, status(target()).phase)
        lab.disconnect(target().id); settle()

        // Same state (it trusts this app) but another serial for the saved entry.
        val other = device(state, "SERIAL-2")
        connect(other.connectPort())
        assertEquals(AccessPhase.FAILED to "DEVICE_IDENTITY_MISMATCH", status(target()).let { it.phase to it.code })
        assertEquals("DEVICE_IDENTITY_MISMATCH", lab.state.value.error)

        // A device that never paired with this app refuses its certificate during TLS.
        val stranger = device(folder.newFolder("stranger"))
        connect(stranger.connectPort())
        assertEquals(AccessPhase.FAILED to "CONNECT_FAILED", status(target()).let { it.phase to it.code })
        assertEquals("SERIAL-1", target().identity)
    }

    private companion object { const val CODE = "482913" }
}
