/*
 * Launches MainActivity under a Compose test rule, which owns the activity's lifecycle. Once the
 * UI is idle, it draws the window's root view into a bitmap and writes that bitmap out as a PNG.
 */
package com.alsarix.client

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a device would: Robolectric plays the host, launches MainActivity and saves
 * what it shows as a PNG (target/screenshot.png, or -Dscreenshot=PATH).
 * Run: mvn -B test -Dtest=StartMainActivity -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMainActivity {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Composition and layout finish first, so the decor view has a real size when the bitmap
        // is created.
        rule.waitForIdle()
        val file = File(System.getProperty("screenshot") ?: "target/screenshot.png")
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // View drawing must happen on the UI thread; compressing to the file then runs back on the
        // test thread.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
