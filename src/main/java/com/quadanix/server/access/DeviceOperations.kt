/*
 * Runs shell commands on a device through a CommandTransport to read properties, drive input,
 * launch apps, capture the screen and UI tree, read logs and install APKs. Most commands go
 * through text, which buffers output in memory, throws on a nonzero status and returns trimmed
 * UTF-8. Capture and snapshot instead stream output to the caller's stream or file and delete the
 * file on failure. Input, launch and install commands pass mutation as true. Install checks the
 * size and SHA-256 locally before streaming the APK, then confirms the installed version code.
 */
package com.quadanix.server.access

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID

import org.json.JSONObject

class DeviceOperations(private val transport: CommandTransport) : DeviceAccess {
    override val ready get() = transport.ready

    /**
     * Output is trimmed, so callers can compare it to exact strings such as "Success" or "Status:
     * ok".
     */
    private fun text(args: List<String>, mutation: Boolean = false, input: InputStream? = null, seconds: Long = 30): String {
        val output = ByteArrayOutputStream()
        val status = transport.execute(args, output, 65536L, mutation, input, seconds)
        if (status != 0) throw AccessFailure("DEVICE_COMMAND_FAILED")
        return output.toString("UTF-8").trim()
    }

    /**
     * Each property is a separate command, and any failing command aborts the whole info call with
     * DEVICE_COMMAND_FAILED.
     */
    override fun info(): JSONObject = JSONObject().apply {
        listOf("serial" to "ro.serialno", "model" to "ro.product.model", "manufacturer" to "ro.product.manufacturer", "sdk" to "ro.build.version.sdk", "abi" to "ro.product.cpu.abilist", "characteristics" to "ro.build.characteristics").forEach { (name, property) ->
            put(name, text(listOf("getprop", property)))
        }
        put("display", text(listOf("wm", "size")))
        put("density", text(listOf("wm", "density")))
        put("uid", text(listOf("id", "-u")))
        put("capabilities", "status,launch,tap,swipe,key,capture,snapshot,install:attempt-with-device-policy")
    }

    override fun launch(packageName: String) {
        val packageTarget = AccessRules.packageName(packageName)
        // Only the last line of the resolver output is used as the component.
        val component = text(listOf("cmd", "package", "resolve-activity", "--brief", "-a", "android.intent.action.MAIN", "-c", "android.intent.category.LAUNCHER", packageTarget)).lines().last()
        // For example, for target com.example the component "com.example/com.example.Main" passes,
        // but a resolved activity in another package is rejected.
        if (!Regex("[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+").matches(component) || component.substringBefore('/') != packageTarget) throw AccessFailure("NO_LAUNCH_ACTIVITY")
        val status = text(listOf("am", "start", "-W", "-n", component), mutation = true)
        // The -W flag makes am wait for the launch, and then the output must report "Status: ok"
        // with no "Error:".
        if (!status.contains("Status: ok") || status.contains("Error:")) throw AccessFailure("LAUNCH_NOT_CONFIRMED")
    }

    override fun tap(x: Int, y: Int) { AccessRules.point(x, y); text(listOf("input", "tap", x.toString(), y.toString()), true) }
    /**
     * Both points are checked before the duration, which must be 50 to 5000 milliseconds
     * inclusive.
     */
    override fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, milliseconds: Int) { AccessRules.point(x1, y1); AccessRules.point(x2, y2); if (milliseconds !in 50..5000) throw AccessFailure("INVALID_INPUT"); text(listOf("input", "swipe", x1.toString(), y1.toString(), x2.toString(), y2.toString(), milliseconds.toString()), true) }
    override fun key(keyCode: Int) { AccessRules.key(keyCode); text(listOf("input", "keyevent", keyCode.toString()), true) }

    /**
     * A partly written file is deleted on any exception before the exception is rethrown.
     */
    override fun capture(destination: File) = try { FileOutputStream(destination).use(::captureTo) } catch (exception: Exception) { destination.delete(); throw exception }

    fun captureTo(output: OutputStream) {
        // Bypasses text so that the PNG bytes go straight to the stream, with
        // AccessRules.MAX_CAPTURE passed as the limit.
        val status = transport.execute(listOf("screencap", "-p"), output, AccessRules.MAX_CAPTURE.toLong())
        if (status != 0) throw AccessFailure("CAPTURE_UNAVAILABLE")
    }

    override fun logcat(lines: Int): String {
        // Accepts 1 to 500 lines inclusive, with a 10-second timeout.
        if (lines !in 1..500) throw AccessFailure("INVALID_INPUT")
        return text(listOf("logcat", "-d", "-t", lines.toString(), "-v", "threadtime"), seconds = 10)
    }

    override fun snapshot(destination: File) {
        try { FileOutputStream(destination).use(::snapshotTo) } catch (exception: Exception) { destination.delete(); throw exception }
        // A dump that produced no bytes is also treated as unavailable, and the empty file is
        // removed.
        if (destination.length() == 0L) { destination.delete(); throw AccessFailure("SNAPSHOT_UNAVAILABLE") }
    }

    fun snapshotTo(output: OutputStream) {
        // The random UUID keeps separate dumps from writing over each other's remote file.
        val remote = "/data/local/tmp/quadanix-server-${UUID.randomUUID()}.xml"
        try {
            // The dump may take longer than most commands, so it gets 45 seconds.
            text(listOf("uiautomator", "dump", remote), seconds = 45)
            val status = transport.execute(listOf("cat", remote), output, AccessRules.MAX_TREE.toLong())
            if (status != 0) throw AccessFailure("SNAPSHOT_UNAVAILABLE")
        } finally { runCatching { text(listOf("rm", "-f", remote)) } }
    }

    override fun install(source: File, sha256: String, packageName: String, versionCode: Long) {
        AccessRules.packageName(packageName)
        // The hash must be 64 lowercase hex characters and the file size must be 1 to MAX_APK
        // bytes.
        if (!sha256.matches(Regex("[a-f0-9]{64}")) || versionCode < 0 || source.length() !in 1L..AccessRules.MAX_APK) throw AccessFailure("INVALID_APK")
        FileInputStream(source).use { installStream(it, source.length(), sha256, packageName, versionCode) }
    }

    fun installStream(source: FileInputStream, size: Long, sha256: String, packageName: String, versionCode: Long) {
        val packageTarget = AccessRules.packageName(packageName)
        // Checks are repeated here because callers can use this method directly, and the channel
        // size must match the declared size.
        if (size !in 1L..AccessRules.MAX_APK || source.channel.size() != size || !sha256.matches(Regex("[a-f0-9]{64}")) || versionCode < 0) throw AccessFailure("INVALID_APK")
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = source.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // The hex is lowercase to match the format required for sha256.
        val observed = digest.digest().joinToString("") { "%02x".format(it) }
        if (observed != sha256) throw AccessFailure("APK_HASH_MISMATCH")
        // Rewind so the verified bytes are streamed to the installer
        source.channel.position(0)
        // The -S size argument gives the installer the byte count it reads from stdin, and only an
        // exact "Success" is accepted.
        val status = text(listOf("cmd", "package", "install", "-r", "-S", size.toString()), mutation = true, input = source, seconds = 180)
        if (status != "Success") throw AccessFailure("INSTALL_NOT_CONFIRMED")
        // Any failure of the follow-up query is reported as INSTALL_VERIFICATION_UNAVAILABLE.
        val verification = try { text(listOf("cmd", "package", "list", "packages", "--show-versioncode", packageTarget), seconds = 30) } catch (exception: Exception) { throw AccessFailure("INSTALL_VERIFICATION_UNAVAILABLE", true) }
        // A matching line has the form "package:com.example versionCode:42".
        val installed = verification.lines().any { it.trim() == "package:$packageTarget versionCode:$versionCode" }
        if (!installed) throw AccessFailure("INSTALLED_VERSION_MISMATCH", true)
    }

    override fun close() = transport.close()
}

/**
 * Wraps the value in single quotes and replaces each ' with '\'', so it's becomes 'it'\''s'.
 */
fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
