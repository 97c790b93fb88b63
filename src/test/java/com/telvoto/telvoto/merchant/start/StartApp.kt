package com.telvoto.telvoto.merchant.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.telvoto.telvoto.merchant.StandIn
import com.telvoto.telvoto.merchant.view.loading.LoadingActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: starts the app as its host would (AmpsApplication, then the launcher
 * LoadingActivity), follows the screens it opens until one settles, prints that screen (activity and
 * visible texts) and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        var shown: Activity = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        // Follow each screen the shown one starts, until none is started for a while.
        var quiet = 0
        while (quiet < 3) {
            StandIn.waitFor(2) { shadowOf(shown).peekNextStartedActivity() != null }
            val next = shadowOf(shown).nextStartedActivity
            if (next == null) quiet++ else {
                quiet = 0
                shown = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
                        .setup().visible().get()
            }
        }
        StandIn.waitFor(2) { false }
        val texts = StandIn.texts(shown)
        println("SCREEN " + shown.javaClass.name)
        texts.forEach { println("  " + it) }
        val v = shown.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG target/start.png " + v.width + "x" + v.height)
        assertTrue(texts.isNotEmpty())
    }
}
