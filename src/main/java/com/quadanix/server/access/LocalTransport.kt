package com.quadanix.server.access

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one command per call as a local process of the user service, e.g. ["input", "tap", "10",
 * "20"]; arguments go to the program as they are, with no shell between.
 */
internal class LocalTransport : CommandTransport {
    @Volatile private var closed = false

    override val ready get() = !closed

    override fun execute(
        args: List<String>,
        output: OutputStream,
        limit: Long,
        mutation: Boolean,
        input: InputStream?,
        timeoutSeconds: Long,
    ): Int {
        if (closed) throw AccessFailure("ACCESS_DISCONNECTED")
        // A program that cannot be started has run nothing, so the failure is never unknown.
        val process = try {
            ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        } catch (error: IOException) {
            throw AccessFailure("DEVICE_COMMAND_FAILED")
        }
        val expired = AtomicBoolean(false)
        val timeoutExecutor = Executors.newSingleThreadScheduledExecutor()
        // On timeout the process and its children are killed, which ends the output stream.
        val timer = timeoutExecutor.schedule({
            expired.set(true)
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }, timeoutSeconds, TimeUnit.SECONDS)
        // Input is copied on its own thread so a command that waits for stdin cannot block reading
        // its output; a command that exits early ends the copy with a broken pipe, which is ignored.
        val writer = Thread {
            runCatching { process.outputStream.use { stdin -> input?.copyTo(stdin, 65536) } }
        }.apply { isDaemon = true; start() }
        try {
            val buffer = ByteArray(65536)
            var copied = 0L
            process.inputStream.use { stdout ->
                while (true) {
                    val count = stdout.read(buffer)
                    if (count < 0) break
                    // Bytes past limit are read and dropped, so the command never stalls on a full pipe.
                    val kept = minOf(count.toLong(), limit - copied).toInt()
                    if (kept > 0) output.write(buffer, 0, kept).also { copied += kept }
                }
            }
            process.waitFor()
            writer.join(5_000)
            if (expired.get()) throw AccessFailure("OPERATION_TIMEOUT", mutation)
            return process.exitValue()
        } catch (error: IOException) {
            process.destroyForcibly()
            throw AccessFailure(if (expired.get()) "OPERATION_TIMEOUT" else "DEVICE_COMMAND_FAILED", mutation)
        } finally {
            timer.cancel(false)
            timeoutExecutor.shutdownNow()
        }
    }

    override fun close() { closed = true }
}
