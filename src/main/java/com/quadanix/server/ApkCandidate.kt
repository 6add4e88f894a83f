/*
 * Holds an APK file with its package name, version code and sha256 string.
 */
package com.quadanix.server

import java.io.File

data class ApkCandidate(val file: File, val packageName: String, val versionCode: Long, val sha256: String)
