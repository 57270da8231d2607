package it.galtaro.minitv

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The host's part of the README's start command (run.sh), not a test of the suite: starts MiniTVApp
 * and MainActivity under Robolectric with the launcher intent, or with the VIEW intent of the URI in
 * -Dminitv.uri, prints the texts of each window (dialogs too) and writes target/screen.png of the main one
 * where native graphics load (run.sh sets robolectric.graphicsMode: NATIVE on linux x86_64, else LEGACY).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val uri = System.getProperty("minitv.uri").orEmpty()
        val intent = if (uri.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            repeat(10) { compose.waitForIdle(); Thread.sleep(200) }
            val roots = compose.onAllNodes(isRoot())
            roots.fetchSemanticsNodes().forEachIndexed { i, root ->
                println("--- window ${i + 1}")
                texts(root).forEach(::println)
            }
            val png = File("target", "screen.png").apply { delete() }
            if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
                println("--- screenshot left out: native graphics load on linux x86_64 only")
                return
            }
            png.outputStream().use { roots[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- screenshot of window 1: ${png.absolutePath}")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap(::texts)
}
