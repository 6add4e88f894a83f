package com.quadanix.server.access

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies input to output and returns the byte count; more than limit bytes fail with APK_TOO_LARGE,
 * e.g. a limit of 10 takes 10 bytes and refuses 11.
 */
fun copyBounded(input: InputStream, output: OutputStream, limit: Long): Long {
    val buffer = ByteArray(65536)
    var total = 0L
    while (true) {
        val count = input.read(buffer)
        if (count < 0) return total
        total += count
        if (total > limit) throw AccessFailure("APK_TOO_LARGE")
        output.write(buffer, 0, count)
    }
}
