/*
 * A Robolectric test that renders the app off-device: it launches MainActivity with native
 * graphics on a 411×891 dp xxhdpi screen, runs the main looper for a second so composition and
 * posted work settle, and saves the window as a PNG. drawWindow is shared with the UI tests, which
 * sample pixels from it.
 */
package com.ralmelin.speedometer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start command (README): launches MainActivity on a phone-sized screen and writes target/app.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The path is relative to the working directory, and target must already exist or
            // opening the stream throws.
            val file = File("target/app.png")
            // PNG is lossless, so the quality value of 100 has no effect.
            file.outputStream().use { drawWindow(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}

/** Draws the activity's window (dialogs excluded) into a bitmap. */
fun drawWindow(activity: MainActivity): Bitmap {
    val view = activity.window.decorView
    // Only the decor view hierarchy is drawn, which is why dialogs in their own windows are left
    // out; the view must already be laid out, since createBitmap rejects a width or height of
    // zero.
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
