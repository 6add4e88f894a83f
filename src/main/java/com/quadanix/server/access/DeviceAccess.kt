/*
 * Defines the device operations callable on a closeable handle; logcat is the only one with a
 * default, which throws LOGCAT_UNAVAILABLE unless an implementation overrides it.
 */
package com.quadanix.server.access

import java.io.Closeable
import java.io.File
import org.json.JSONObject

interface DeviceAccess : Closeable {
    val ready: Boolean
    fun info(): JSONObject
    fun capture(destination: File)
    fun snapshot(destination: File)
    fun install(source: File, sha256: String, packageName: String, versionCode: Long)
    fun launch(packageName: String)
    fun tap(x: Int, y: Int)
    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, milliseconds: Int)
    fun key(keyCode: Int)
    fun logcat(lines: Int): String = throw AccessFailure("LOGCAT_UNAVAILABLE")
}
