package com.quadanix.server.access

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quadanix.server.data.LabStore
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    @get:Rule val temp = TemporaryFolder()

    private fun packet(id: Int, data: String) = byteArrayOf(id.toByte()) +
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array() + data.toByteArray()

    private fun failure(block: () -> Unit): String = try {
        block(); fail("no AccessFailure"); ""
    } catch (error: AccessFailure) {
        error.code
    }

    @Test fun shellV2FramesStdinAndReadsStdoutUpToLimitAndExit() {
        val sent = ByteArrayOutputStream()
        ShellV2.send(ByteArrayInputStream("abc".toByteArray()), sent)
        assertArrayEquals(packet(0, "abc") + packet(4, ""), sent.toByteArray())
        sent.reset()
        ShellV2.send(null, sent)
        assertArrayEquals(packet(4, ""), sent.toByteArray())

        val reply = packet(1, "hel") + packet(2, "warning") + packet(1, "lo world") + byteArrayOf(3, 1, 0, 0, 0, 7)
        val whole = ByteArrayOutputStream()
        assertEquals(7, ShellV2.receive(ByteArrayInputStream(reply), whole, 1_000))
        assertEquals("hello world", whole.toString())
        // Output past the limit is read and dropped, and the exit status still arrives.
        val bounded = ByteArrayOutputStream()
        assertEquals(7, ShellV2.receive(ByteArrayInputStream(reply), bounded, 5))
        assertEquals("hello", bounded.toString())
        // Cut before the exit packet, or inside a packet.
        for (cut in listOf(reply.size - 6, 10)) {
            assertEquals("ADB_RESULT_LOST", failure {
                ShellV2.receive(ByteArrayInputStream(reply.copyOf(cut)), ByteArrayOutputStream(), 1_000)
            })
        }
    }

    @Test fun pngEvidenceReadsSizeOfWholePngOnly() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        fun file(bytes: ByteArray) = temp.newFile().apply { writeBytes(bytes) }
        assertEquals(3 to 2, PngEvidence.validate(file(png)))
        val flipped = png.copyOf().also { it[png.size - 20] = (it[png.size - 20] + 1).toByte() }
        // Width 0 with IHDR's CRC made right again, so only the size rule refuses it.
        val zeroWidth = png.copyOf().also { it.fill(0, 16, 20); ByteBuffer.wrap(it, 29, 4).putInt(CRC32().apply { update(it, 12, 17) }.value.toInt()) }
        listOf(png.copyOf(png.size - 1), png.copyOf(30), png + 0.toByte(), flipped, zeroWidth, "GIF89a not a png".toByteArray(), ByteArray(0)).forEach {
            assertEquals("INVALID_CAPTURE", failure { PngEvidence.validate(file(it)) })
        }
    }

    @Test fun copyBoundedTakesLimitAndRefusesOneMore() {
        val output = ByteArrayOutputStream()
        assertEquals(100_000L, copyBounded(ByteArrayInputStream(ByteArray(100_000) { it.toByte() }), output, 100_000))
        assertArrayEquals(ByteArray(100_000) { it.toByte() }, output.toByteArray())
        assertEquals("APK_TOO_LARGE", failure { copyBounded(ByteArrayInputStream(ByteArray(100_001)), ByteArrayOutputStream(), 100_000) })
    }

    @Test fun recoverJobsMarksRunningJobsAfterRestart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LabStore(context).saveJobs(listOf(
            JobRecord("1", "t", "install", 1, true, "running"),
            JobRecord("2", "t", "status", 2, false, "running"),
            JobRecord("3", "t", "tap", 3, true, "passed"),
        ))
        val recovered = LabStore(context).recoverJobs()
        assertEquals(listOf("unknown" to "APP_RESTARTED", "interrupted" to "APP_RESTARTED", "passed" to ""), recovered.map { it.state to it.code })
        assertEquals(recovered, LabStore(context).jobs())
    }

    @Test fun discoveredDevicesJoinsConnectionAndPairingRowsPerHost() {
        assertEquals(listOf(true, false, null), listOf(PAIR_SERVICE, CONNECT_SERVICE, "_http._tcp.").map { it.pairingService() })
        val rows = listOf(
            WirelessAdvertisement("p1", "phone pairing", "192.168.1.20", 37001, true),
            WirelessAdvertisement("c1", "phone", "192.168.1.20", 41000, false),
            WirelessAdvertisement("p2", "tablet", "192.168.1.10", 38002, true),
        )
        assertEquals(listOf(
            DiscoveredDevice("192.168.1.10", "tablet", null, 38002),
            DiscoveredDevice("192.168.1.20", "phone", 41000, 37001),
        ), discoveredDevices(rows))
    }
}
