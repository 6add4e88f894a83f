package com.quadanix.server.access

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * ADB shell v2 framing: each packet is a 1-byte id, a 4-byte little-endian length and the data,
 * e.g. stdout "ok" is 01 02 00 00 00 6f 6b. Ids: stdin 0, stdout 1, stderr 2, exit 3, close-stdin 4.
 */
object ShellV2 {
    private const val STDIN = 0
    private const val STDOUT = 1
    private const val EXIT = 3
    private const val CLOSE_STDIN = 4

    /** Sends input, if any, as stdin packets of at most 64 KiB, then close-stdin. */
    fun send(input: InputStream?, output: OutputStream) {
        val buffer = ByteArray(65536)
        while (input != null) {
            val count = input.read(buffer)
            if (count < 0) break
            if (count > 0) packet(output, STDIN, buffer, count)
        }
        packet(output, CLOSE_STDIN, buffer, 0)
        output.flush()
    }

    private fun packet(output: OutputStream, id: Int, data: ByteArray, length: Int) {
        output.write(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(length).array())
        output.write(data, 0, length)
    }

    /**
     * Copies stdout into output up to limit bytes and reads the rest away; stderr and other ids are
     * dropped. Returns the exit packet's status; a stream ending before it is ADB_RESULT_LOST.
     */
    fun receive(input: InputStream, output: OutputStream, limit: Long): Int {
        val data = DataInputStream(input)
        val header = ByteArray(5)
        val buffer = ByteArray(65536)
        var copied = 0L
        try {
            while (true) {
                data.readFully(header)
                val id = header[0].toInt()
                var left = ByteBuffer.wrap(header, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (left < 0 || (id == EXIT && left != 1)) throw AccessFailure("ADB_RESULT_LOST")
                if (id == EXIT) return data.readUnsignedByte()
                while (left > 0) {
                    val count = minOf(left, buffer.size)
                    data.readFully(buffer, 0, count)
                    val kept = if (id == STDOUT) minOf(count.toLong(), limit - copied).toInt() else 0
                    if (kept > 0) output.write(buffer, 0, kept).also { copied += kept }
                    left -= count
                }
            }
        } catch (end: EOFException) {
            throw AccessFailure("ADB_RESULT_LOST")
        }
    }
}
