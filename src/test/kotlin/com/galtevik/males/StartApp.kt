package com.galtevik.males

import android.app.Activity
import com.galtevik.males.UI.Activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): backend stand-in up, SplashActivity launched as Android launches
 * it, the splash runs to its end, and the screen it opens is started, printed and saved as PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The URL is printed so the running server can be reached while the screen is inspected.
        println("backend stand-in at " + TestSupport.backend())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        // Splash only starts its next screen after its checks finish. The intent is reused so the
        // screen gets the same extras.
        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        // One looper step lets the first replies of the screen arrive before drawing.
        TestSupport.idleUntil { true }
        // The file is named after the screen reached, under target/.
        val png = File("target/start-" + type.simpleName + ".png")
        TestSupport.screenshot(screen, png)
        println("Screen reached: " + type.simpleName + " (" + png.path + ")")
    }
}
