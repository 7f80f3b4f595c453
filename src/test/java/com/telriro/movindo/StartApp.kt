/*
 * Waits for the first screen's server text to appear, for up to 20 seconds, and then dumps every
 * text it finds. It walks each semantics root recursively, which includes the roots of any popups.
 * After that it renders the activity's decor view into a bitmap the size of the view.
 */
package com.telriro.movindo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import com.telriro.movindo.core.util.UpdateChecker
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -q test -Pstart`): starts the stub server, launches MainActivity pointed
 * at it, prints the texts of the first screen and writes target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class StartApp {
    /**
     * appComposeRule runs effects on a standard test dispatcher and allows Room queries on the
     * main thread, as the app's screens need.
     */
    @get:Rule
    val rule = appComposeRule()

    @Test
    fun start() {
        // use() resets the shared stub's settings and points the app's server URL at it before the
        // launch.
        val stub = TestStub.use()
        // The stub's release equals the running version, so no update dialog covers the first screen.
        stub.releaseTag = UpdateChecker.CURRENT_VERSION_TAG
        println("stub server: ${stub.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(20_000) {
                rule.onAllNodes(hasText("Server Alpha", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // Every root is walked, so texts in a separate window such as a dialog are printed
            // too.
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    // Only nodes that carry a Text property print anything, and a node with
                    // several text parts prints one line for each.
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    node.children.forEach { walk(it) }
                }
                walk(root)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's size, and the native graphics mode makes the
                // draw produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the quality argument has no
                // effect on PNG output.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/start.png")
        }
    }
}
