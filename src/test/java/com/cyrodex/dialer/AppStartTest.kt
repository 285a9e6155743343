package com.cyrodex.dialer

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the app from its launcher entry as Android would, lets it forward and settle,
 * prints the text on screen and writes target/start.png. `mvn -B test -Dtest=AppStartTest` runs it alone.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherOpensThePhoneScreen() {
        TestHarness.install()
        TestHarness.bindCallService()
        val activity = TestHarness.launchLauncher()
        TestHarness.advance(3_000)
        TestHarness.idle(2_000)
        val texts = TestHarness.screenTexts(activity)
        println("Screen: ${activity.javaClass.simpleName}")
        texts.forEach { println("  $it") }
        val shot = TestHarness.screenshot(activity, File(System.getProperty("shot.dir", "."), "target/start.png"))
        println("Screenshot: $shot")
        assertTrue(activity is OrderedPhoneActivity)
        assertTrue(texts.contains("Keypad"))
    }
}
