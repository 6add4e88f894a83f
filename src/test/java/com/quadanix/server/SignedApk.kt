package com.quadanix.server

import java.io.File

/** A signed APK of packageName at versionCode, with a launcher activity when asked, built by aapt and apksigner in dir. */
internal fun signedApk(dir: File, packageName: String, versionCode: Int, launcher: Boolean = false): File {
    val activity = """<activity android:name=".MainActivity" android:exported="true"><intent-filter>
        <action android:name="android.intent.action.MAIN" /><category android:name="android.intent.category.LAUNCHER" />
        </intent-filter></activity>"""
    File(dir, "AndroidManifest.xml").writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="$versionCode">
        <application>${if (launcher) activity else ""}</application></manifest>""",
    )
    fun run(vararg command: String) = check(ProcessBuilder(*command).directory(dir).inheritIO().start().waitFor() == 0) { command.first() }
    run("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "app.apk")
    run("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", "key.p12", "-storepass", "secret", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "365")
    run("apksigner", "sign", "--ks", "key.p12", "--ks-pass", "pass:secret", "--min-sdk-version", "26", "app.apk")
    return File(dir, "app.apk")
}
