package com.quadanix.server

import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [stubs.device.ApkVerification.NoIncrementalFiles::class, stubs.device.ApkVerification.FileRangeSource::class])
class WirelessTest {
    @Test fun probe() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val input = Class.forName("android.content.pm.parsing.result.ParseTypeImpl").getMethod("forDefaultParsing").invoke(null)
        val v = Class.forName("android.util.apk.ApkSignatureVerifier")
        val method = v.declaredMethods.first { it.name == "verifySignaturesInternal" }.apply { isAccessible = true }
        try { val r = method.invoke(null, input, "/tmp/wl/apk/s.apk", 1, true)
          println("PROBE err=${r.javaClass.getMethod("getErrorMessage").invoke(r)}"); (r.javaClass.getMethod("getException").invoke(r) as? Throwable)?.printStackTrace(System.out)
        } catch (e: java.lang.reflect.InvocationTargetException) { e.targetException.printStackTrace(System.out) }
        for (name in listOf("s.apk", "u.apk", "t.apk")) {
            val info = app.packageManager.getPackageArchiveInfo("/tmp/wl/apk/$name", PackageManager.GET_SIGNING_CERTIFICATES)
            println("PROBE $name -> ${info?.packageName} ${info?.longVersionCode} signers=${info?.signingInfo?.apkContentsSigners?.size}")
        }
    }
}
