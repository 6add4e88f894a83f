package com.quadanix.server.access

import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * A capture counts only as one whole PNG: the signature, IHDR first with 13 bytes, every chunk's
 * CRC, at least one IDAT, and IEND as the file's last bytes. Any fault is INVALID_CAPTURE.
 */
object PngEvidence {
    private val SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
    /** Largest width or height taken, e.g. 16384; no screen comes near it. */
    private const val MAX_SIDE = 16384

    private fun invalid(): Nothing = throw AccessFailure("INVALID_CAPTURE")

    /** Returns (width, height) from IHDR. */
    fun validate(file: File): Pair<Int, Int> = try {
        DataInputStream(file.inputStream().buffered()).use(::read)
    } catch (end: EOFException) {
        invalid()
    }

    private fun read(input: DataInputStream): Pair<Int, Int> {
        val buffer = ByteArray(8192)
        input.readFully(buffer, 0, 8)
        if (!buffer.copyOf(8).contentEquals(SIGNATURE)) invalid()
        var size: Pair<Int, Int>? = null
        var data = false
        while (true) {
            val length = input.readInt()
            input.readFully(buffer, 0, 4)
            val name = String(buffer, 0, 4, Charsets.ISO_8859_1)
            val crc = CRC32().apply { update(buffer, 0, 4) }
            if (length < 0 || (size == null) != (name == "IHDR") || (name == "IHDR" && length != 13)) invalid()
            var left = length
            while (left > 0) {
                val count = minOf(left, buffer.size)
                input.readFully(buffer, 0, count)
                crc.update(buffer, 0, count)
                left -= count
            }
            if (input.readInt() != crc.value.toInt()) invalid()
            when (name) {
                "IHDR" -> size = ByteBuffer.wrap(buffer).let { it.int to it.int }
                    .also { (width, height) -> if (width !in 1..MAX_SIDE || height !in 1..MAX_SIDE) invalid() }
                "IDAT" -> data = true
                // Bytes after IEND mean the file is not one PNG.
                "IEND" -> return if (data && input.read() < 0) size!! else invalid()
            }
        }
    }
}
