/*
 * Starts MainActivity under Robolectric with native graphics, so the Compose root can be drawn to
 * a bitmap. It then reads the screen twice: once as the texts of the unmerged semantics tree and
 * once as a PNG capture of the root.
 */
package com.quamerex.metkaapp2

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric: prints the text that MainActivity's screen shows and
 * saves a picture of it to target/screen.png. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Walks the tree depth first, so a node's own Text values come before its children's. A node
     * without Text adds nothing, because orEmpty turns null into an empty list.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    @Test
    fun start() {
        rule.waitForIdle()
        // The unmerged tree keeps each text on its own node rather than folded into a clickable
        // parent.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("SCREEN: $it") }
        // The target folder must already exist, since outputStream does not create missing
        // folders.
        File("target/screen.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("SCREEN: picture saved to target/screen.png")
    }
}
