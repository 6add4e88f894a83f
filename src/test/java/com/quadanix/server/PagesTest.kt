package com.quadanix.server

import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quadanix.server.access.CONNECT_SERVICE
import com.quadanix.server.access.Capture
import com.quadanix.server.access.JobRecord
import com.quadanix.server.access.PAIR_SERVICE
import com.quadanix.server.data.LabStore
import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as ServerApplication
    private val store get() = LabStore(app)

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun open(page: Page) = rule.onNode(hasText(text(page.title)) and isSelectable()).performClick()
    private fun started() = shadowOf(app).nextStartedActivity

    // A new LabViewModel reads what the test stored, as after the app was killed.
    private fun renew() {
        app.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
    }

    @Test fun discoveredConnectAndPairingServicesOfOneHostFillTheAddForm() {
        click(text(R.string.search_network))
        waitFor(text(R.string.discovery_searching))
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = listOf(CONNECT_SERVICE to 37000, PAIR_SERVICE to 41000).map { (type, port) ->
            NsdServiceInfo().apply { serviceName = "adb-bench"; serviceType = type } to port
        }
        found.forEach { (info, _) -> nsd.getDiscoveryListeners(info.serviceType)!!.single().onServiceFound(info) }
        // One resolve at a time: the pairing service is resolved only after the connect one answered.
        found.forEachIndexed { i, (info, port) ->
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, found.drop(i + 1).sumOf { nsd.getResolveListeners(it.first).orEmpty().size })
            nsd.getResolveListeners(info)!!.single().onServiceResolved(NsdServiceInfo().apply {
                serviceName = info.serviceName
                // A resolved type comes back as "._adb-tls-connect._tcp", as older Android versions give it.
                serviceType = "." + info.serviceType.trimEnd('.')
                this.port = port
                hostAddresses = listOf(InetAddress.getByName("192.168.1.30"))
            })
        }
        val detail = listOf("192.168.1.30", text(R.string.connection_port_value, 37000), text(R.string.pairing_port_value, 41000))
        waitFor(detail.joinToString(" · "))
        rule.onAllNodesWithText("adb-bench").assertCountEquals(1)
        click(detail.joinToString(" · "))
        rule.onNodeWithTag("device_host").performScrollTo().assert(hasText("192.168.1.30"))
        rule.onNodeWithTag("device_port").assert(hasText("37000"))
        click(text(R.string.stop_search))
        waitFor(text(R.string.search_network))
        assertEquals(0, listOf(CONNECT_SERVICE, PAIR_SERVICE).sumOf { nsd.getDiscoveryListeners(it).orEmpty().size })
    }

    @Test fun galleryPagesTwelveNewestFirstSharesAndDeletes() {
        val captures = (1..13).map { Capture("c$it", LabViewModel.LOCAL, "Shot $it", "c$it.png", it * 1000L, 4, 4) }
        captures.forEach { File(store.captureDir, it.filename).writeBytes(byteArrayOf(1)) }
        store.saveCaptures(captures)
        renew()
        open(Page.Gallery)
        waitFor("1/2")
        rule.onAllNodesWithText("Shot 1").assertCountEquals(0)
        rule.onNodeWithText("›").performClick()
        waitFor("2/2")
        rule.onNodeWithText("Shot 1").assertExists()
        click(text(R.string.share))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(
            "content://com.quadanix.server.files/captures/c1.png",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString(),
        )
        click(text(R.string.delete))
        waitFor("1/1")
        assertEquals((2..13).map { "c$it" }, store.captures().map { it.id })
        assertEquals(false, File(store.captureDir, "c1.png").exists())
    }

    @Test fun jobsLeftRunningByAKilledAppShowAsInterruptedOrUnknown() {
        store.saveJobs(listOf(
            JobRecord("j1", LabViewModel.LOCAL, "status", 1000L, false, "running"),
            JobRecord("j2", LabViewModel.LOCAL, "launch", 2000L, true, "running"),
        ))
        renew()
        open(Page.History)
        waitFor(text(R.string.job_interrupted))
        rule.onNodeWithText(text(R.string.job_unknown)).assertExists()
        rule.onAllNodesWithText("APP_RESTARTED").assertCountEquals(2)
        assertEquals(listOf("interrupted", "unknown"), store.jobs().map { it.state })
    }

    @Test fun settingsShortcutsOpenShizukuDownloadDeveloperAndNotificationSettings() {
        open(Page.Settings)
        click(text(R.string.shizuku_open))
        started().let { assertEquals(Intent.ACTION_VIEW to "https://shizuku.rikka.app/download/", it.action to it.dataString) }
        click(text(R.string.open_developer_settings))
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started().action)
        app.registration.notificationPermissionDenied()
        click(text(R.string.presence_settings))
        started().let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.packageName, it.action to it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }
}
