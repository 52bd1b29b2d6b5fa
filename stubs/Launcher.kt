/*
 * Sets the key and both URLs before recreating the activity, then walks the semantics tree depth
 * first, printing each node's texts and any editable text in brackets, and draws the decor view
 * into a PNG.
 */
package stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import bio.tree.mfs.CloudSync.apiKey
import bio.tree.mfs.CloudSync.configUrl
import bio.tree.mfs.CloudSync.uploadUrl
import bio.tree.mfs.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity under Robolectric, with the cloud stand-in on 127.0.0.1 (the app's
 * settings pointed at it) and one station stand-in advertising, grants the Bluetooth permissions
 * as a user would, taps Scan, prints the texts on the first screen and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val cloud = Cloud(mapOf("demo-key" to setOf("MFS-0001")))
        app.apiKey = "demo-key"
        app.uploadUrl = cloud.uploadUrl
        app.configUrl = cloud.configUrl
        rule.activityRule.scenario.recreate()
        Station().advertise()
        rule.onNodeWithText("Scan").performClick()
        fun print(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.let { println(it.joinToString(" ")) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [$it]") }
            n.children.forEach(::print)
        }
        print(rule.onRoot().fetchSemanticsNode())
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        cloud.stop()
    }
}
