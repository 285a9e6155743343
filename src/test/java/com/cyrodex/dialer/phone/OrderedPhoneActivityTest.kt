/*
 * Drives OrderedPhoneActivity end to end under Robolectric, with TestHarness hosting the
 * CallService and its engine. Keypad presses, call actions and simulated incoming calls flow
 * through the service state that the assertions poll. Before each launch the outer rule resets the
 * process-wide database and the one-time intro gate through reflection. Time moves by hand: until
 * runs the main looper in 50 ms steps, and registered waits out the intro and registration before
 * any interaction.
 */
package com.cyrodex.dialer.phone

import android.Manifest
import android.animation.ValueAnimator
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.core.telecom.CallEndpointCompat
import com.cyrodex.dialer.OrderedPhoneActivity
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.core.ColdLaunchGate
import com.cyrodex.dialer.data.DatabaseProvider
import com.cyrodex.dialer.telephony.CallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.linphone.core.Core
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The phone screen's own jobs: start-up, keypad, the call in progress, the incoming call. */
@RunWith(RobolectricTestRunner::class)
class OrderedPhoneActivityTest {
    /**
     * Not a rule by itself: the chain runs it inside the harness rule, so the resets wrap the
     * activity's launch.
     */
    private val rule = createAndroidComposeRule<OrderedPhoneActivity>()
    private lateinit var service: CallService

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestHarness.host {
        service = TestHarness.service!!
        // A fresh database for each launch, so the offline import finds it empty.
        DatabaseProvider::class.java.getDeclaredField("database").apply { isAccessible = true }.set(DatabaseProvider, null)
        // The intro plays once per process; open the gate again for this launch.
        val gate = OrderedPhoneActivity::class.java.getDeclaredField("launchGate").apply { isAccessible = true }.get(null)
        // launchGate is read with get(null), so it is a static field of the activity; both it and
        // consumed are private, hence reflection.
        ColdLaunchGate::class.java.getDeclaredField("consumed").apply { isAccessible = true }.setBoolean(gate, false)
    }).around(rule)

    private val activity get() = rule.activity

    /**
     * Matching the Button role as well as the text picks the key, not other text with that label;
     * it is scrolled into view before the click.
     */
    private fun key(label: String) =
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performScrollTo().performClick()

    /**
     * Runs the main looper with its clock moving, so the engine's callbacks and delayed coroutines
     * happen; the intro's 800 ms are counted on that clock too.
     */
    private fun until(condition: () -> Boolean) {
        // At most 300 rounds of 50 ms on the looper clock, about 15 s, before the final assertion
        // fails with the current status and call state.
        repeat(300) {
            if (condition()) return
            rule.waitForIdle()
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertTrue("condition not met; status ${activity.status.value}, call ${service.state.value}", condition())
    }

    /** Past the intro first: a frame loop still counting its 800 ms keeps Compose from idling. */
    private fun registered() {
        // 1000 ms of the test clock, more than the intro's 800 ms.
        SystemClock.sleep(1_000)
        until { service.state.value.registration == "registered" }
    }

    private fun connectedCall() {
        registered()
        // Without this grant Call asks for the microphone instead of dialing, as the keypad test
        // shows.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        "3331234567".forEach { key(it.toString()) }
        key("Call")
        until { service.state.value.phase == "connected" }
    }

    @Test
    fun coldLaunchShowsIntroThenLoadsAccountImportsAndAsksForNotifications() {
        // With the clock held, the first frame shows the intro, and a click on it removes it by
        // the next frame.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithContentDescription("Cyrodex Dialer").assertExists().performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithContentDescription("Cyrodex Dialer").assertDoesNotExist()
        SystemClock.sleep(1_000)
        rule.mainClock.autoAdvance = true
        // The offline import runs into the fresh database, and its status message is then on
        // screen.
        until { activity.saved.value && activity.status.value?.startsWith("Imported") == true }
        rule.onNodeWithText(activity.status.value!!).assertExists()
        until { service.state.value.registration == "registered" }
        until { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.POST_NOTIFICATIONS) == true }
    }

    @Test
    fun keypadRefusesTonesAndInvalidNumbersThenAsksForTheMicrophone() {
        registered()
        key("1"); key("2"); key("3")
        // Delete drops the last digit, so 123 becomes 12.
        rule.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        assertEquals("12", activity.number.value)
        key("Call")
        rule.onNodeWithText("Enter a complete phone number", substring = true).assertExists()
        // 12# holds a tone character, which Call accepts only during a call.
        key("#"); key("Call")
        rule.onNodeWithText("Use * and # during a call").assertExists()
        activity.number.value = ""
        "3331234567".forEach { key(it.toString()) }
        key("Call")
        rule.onNodeWithText("Allow the microphone, then tap Call").assertExists()
        // The ten digits are normalized to E.164 with the Italian prefix: +393331234567.
        assertEquals("+393331234567", activity.number.value)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
    }

    @Test
    fun callInProgressMutesRecordsSendsTonesAndHangsUp() {
        // The recording dot pulses frame by frame unless animations are off, and Compose would never idle.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
        connectedCall()
        rule.onNodeWithText("Connected").assertExists()
        rule.onNodeWithContentDescription("Call duration", substring = true).assertExists()
        key("Mute")
        until { service.state.value.muted }
        // Record first asks for confirmation with Start recording.
        key("Record")
        rule.onNodeWithText("Start recording").performClick()
        until { service.state.value.recording }
        rule.onNodeWithText("Recording").assertExists()
        key("Audio"); key("Speaker")
        // Wait both for the speaker route and for the pending flag to clear, so Selected reflects
        // the finished switch.
        until { service.currentRoute.value?.type == CallEndpointCompat.TYPE_SPEAKER && !activity.audioRoutePending.value }
        rule.onNodeWithText("Selected").assertExists()
        rule.onNodeWithText("Close").performClick()
        key("Keypad"); key("5"); key("#")
        // In-call keys accumulate in the tone sequence that is shown on screen.
        until { activity.toneSequence.value.digits == "5#" }
        rule.onNodeWithText("5#").assertExists()
        key("Hang up")
        // Either end phase counts; the Call key then returns and no status is left.
        until { service.state.value.phase == "ended" || service.state.value.phase == "idle" }
        rule.onNodeWithText("Call").assertExists()
        assertNull(activity.status.value)
        // The recording still running at hang-up is saved, and its row names the finished file.
        val recordings = { runBlocking { activity.database.dao().recordings().first() } }
        until { recordings().isNotEmpty() }
        val saved = recordings().single()
        // The row must be finalized, and its file must match the stored SHA-256.
        assertTrue(saved.state == "finalized" && activity.media.isAvailable(saved.fileName, saved.sha256))
    }

    @Test
    fun failedCallActionBecomesTheStatusWhileTheCallIsStillCurrent() {
        connectedCall()
        // With no engine the mute action fails, and that failure becomes the status while the call
        // is still current.
        service.engine = null
        key("Mute")
        until { activity.status.value == "Unable to complete this action" }
        rule.onNodeWithText("Unable to complete this action").assertExists()
    }

    @Test
    fun incomingCallShowsOverTheLockScreenAndAnswersOrDeclines() {
        registered()
        // Put the screen elsewhere first, to show that an incoming call resets navigation to
        // Keypad and clears the search.
        activity.search.value = "anna"; activity.navigationDestination.value = "Settings"
        Core.simulateIncomingCall("3339876543")
        until { service.state.value.phase == "incoming" }
        rule.onNodeWithText("Incoming call").assertExists()
        assertEquals("Keypad", activity.navigationDestination.value)
        assertEquals("", activity.search.value)
        // The activity shows over the lock screen while ringing and stops once the call is
        // answered.
        assertTrue(shadowOf(activity).showWhenLocked)
        // Answer goes through its OnClick semantics action; decline below takes a swipe up.
        rule.onNodeWithContentDescription("Answer incoming call").performSemanticsAction(SemanticsActions.OnClick)
        until { service.state.value.phase == "connected" }
        rule.onNodeWithText("Connected").assertExists()
        assertTrue(!shadowOf(activity).showWhenLocked)
        key("Hang up")
        until { service.state.value.phase != "connected" }
        // A second incoming call, this time declined.
        Core.simulateIncomingCall("3339876543")
        until { service.state.value.phase == "incoming" }
        rule.onNodeWithContentDescription("Decline incoming call").performTouchInput { swipeUp() }
        until { service.state.value.phase != "incoming" }
        rule.onNodeWithText("Incoming call").assertDoesNotExist()
    }
}
