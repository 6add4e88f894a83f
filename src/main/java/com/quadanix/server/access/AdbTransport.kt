/*
 * Runs one shell command per call over an ADB connection with shell v2 framing: a writer thread
 * sends input while the caller reads output and the exit status. A timer closes the connection on
 * timeout to unblock a pending read, and any failure closes it and rethrows as AccessFailure.
 */
package com.quadanix.server.access

import io.github.muntashirakon.adb.AdbConnection
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class AdbTransport(private val connection: AdbConnection) : CommandTransport {
    /**
     * Only a connected, established TLS connection counts as ready.
     */
    override val ready get() = connection.isConnected && connection.isConnectionEstablished && connection.isTlsConnection

    override fun execute(
        args: List<String>,
        output: OutputStream,
        limit: Long,
        mutation: Boolean,
        input: InputStream?,
        timeoutSeconds: Long,
    ): Int {
        if (!ready) throw AccessFailure("ACCESS_DISCONNECTED")
        val timeoutExecutor = Executors.newSingleThreadScheduledExecutor()
        val expired = AtomicBoolean(false)
        // On timeout the whole connection is closed to unblock the pending stream.
        val timer = timeoutExecutor.schedule({
            expired.set(true)
            runCatching { connection.close() }
        }, timeoutSeconds, TimeUnit.SECONDS)
        val writer = Executors.newSingleThreadExecutor()
        // Set once the stream is opened, so a failed mutating call is reported as possibly
        // applied on the device.
        var dispatched = false
        try {
            return connection.open("shell,v2,raw:${args.joinToString(" ", transform = ::shellQuote)}")
                .also { dispatched = true }
                .use { stream ->
                    val sender = writer.submit {
                        ShellV2.send(input, stream.openOutputStream())
                    }
                    val status = ShellV2.receive(stream.openInputStream(), output, limit)
                    // Waits at most 5 seconds for the writer after output ends; a timeout here
                    // lands in the catch below.
                    sender.get(5, TimeUnit.SECONDS)
                    status
                }
        } catch (error: Exception) {
            runCatching { connection.close() }
            // Timeout is checked first, since closing the connection makes the blocked read fail
            // with an unrelated error.
            val code = when {
                expired.get() -> "OPERATION_TIMEOUT"
                error is AccessFailure -> error.code
                else -> "ADB_RESULT_LOST"
            }
            throw AccessFailure(code, mutation && dispatched)
        } finally {
            // Cancelling the timer stops a late close of a connection that already succeeded.
            timer.cancel(false)
            timeoutExecutor.shutdownNow()
            writer.shutdownNow()
        }
    }

    override fun close() = connection.close()
}
