/*
 * Host stand-in: the app's start command. Robolectric is the Android host here; this starts
 * MainActivity, created from the manifest's application, with the Shizuku stand-in attached, opens
 * each of the five pages from the bottom bar and writes a screenshot of each to
 * target/screenshots/<Page>.png, printing where they are.
 * Run: mvn -B test -Dtest=AppHost -Dtest.quiet=false -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.host

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.quadanix.server.MainActivity
import com.quadanix.server.Page
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.shizuku.ShizukuStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val app = rule.activity.application
        ShizukuStandIn.install(app)
        ShizukuStandIn.start(app)
        val out = File("target/screenshots").apply { mkdirs() }
        Page.entries.forEach { page ->
            rule.onNode(hasText(app.getString(page.title)) and isSelectable()).performClick()
            rule.waitForIdle()
            val window = rule.activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            var result = -1
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            check(result == PixelCopy.SUCCESS) { "screenshot of ${page.name} failed: $result" }
            val file = File(out, "${page.name}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("${page.name}: ${file.absolutePath}")
        }
        ShizukuStandIn.stop()
    }
}
