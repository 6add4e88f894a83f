/*
 * Runs a command, writing output up to a limit into a stream and returning its status; timeout
 * defaults to 30 seconds.
 */
package com.quadanix.server.access

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

interface CommandTransport : Closeable {
    val ready: Boolean
    fun execute(
        args: List<String>,
        output: OutputStream,
        limit: Long,
        mutation: Boolean = false,
        input: InputStream? = null,
        timeoutSeconds: Long = 30,
    ): Int
}
