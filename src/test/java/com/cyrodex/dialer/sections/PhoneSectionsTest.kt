/*
 * Drives the phone screen through Compose test nodes under Robolectric and checks how the
 * contacts, history, recordings and settings sections change the activity's observable state. Each
 * test seeds rows through the activity's DAO on a blocking coroutine. It then navigates with open,
 * which clears introEligible before clicking a destination label. It waits on rendered text or on
 * the activity's state values, each wait limited to five seconds. The rule chain makes the harness
 * host the outer rule, so its setup runs before the compose rule launches the activity. Assertions
 * read the activity's fields directly and do not rely only on the rendered tree.
 */
package com.cyrodex.dialer.sections

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cyrodex.dialer.AccountActivity
import com.cyrodex.dialer.OrderedPhoneActivity
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.data.CallRow
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.data.RecordingRow
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PhoneSectionsTest {
    /**
     * The compose rule has no annotation of its own; it runs only as the inner link of chain, and
     * that is what lets the harness start first.
     */
    private val rule = createAndroidComposeRule<OrderedPhoneActivity>()

    // The keystore and the call service must be in place before the phone screen starts.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestHarness.host()).around(rule)

    /**
     * Read through the rule on each access, so it always returns the activity the rule currently
     * holds.
     */
    private val activity get() = rule.activity
    /**
     * Seed contact shared by two tests; its id "c1" is compared later against selectedContactId
     * and detailContact, and its phone is the number expected on the keypad.
     */
    private val ada = ContactRow("c1", "cyrodex-local", "c1", "+390612345678", "Ada Rossi", "", null, null, null, false, 1L)

    /**
     * Runs suspending DAO writes to completion on the test thread, so the rows exist before any
     * navigation begins.
     */
    private fun store(block: suspend () -> Unit) = runBlocking { block() }

    /**
     * Polls until at least one semantics node carries this text; it proves presence only, not
     * count or position.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun open(destination: String) {
        // Set on the UI thread before the click, so each test lands on the section itself rather
        // than the intro.
        rule.runOnUiThread { activity.introEligible = false }
        rule.onNodeWithText(destination).performClick()
        // Lets recomposition finish after the click, so callers find the new destination's nodes.
        rule.waitForIdle()
    }

    @Test
    fun contactIsCalledFromTheContactsScreen() {
        store { activity.database.dao().putContact(ada) }
        open("Contacts")
        waitFor("Ada Rossi")
        // Matching on the parent's text picks the call button in this contact's row and not a
        // button in another row.
        rule.onNode(hasContentDescription("Call contact directly") and hasParent(hasText("Ada Rossi"))).performClick()
        // Navigation is asynchronous, so the test waits for the Keypad destination before it reads
        // number and selectedContactId.
        rule.waitUntil(5_000) { activity.navigationDestination.value == "Keypad" }
        assertEquals("+390612345678", activity.number.value)
        // Calling from a contact keeps its id selected; calling back from history, in the next
        // test, leaves it null.
        assertEquals("c1", activity.selectedContactId.value)
    }

    @Test
    fun callRowOpensItsContactAndCallsBack() {
        store {
            activity.database.dao().putContact(ada)
            // A missed incoming call from one minute ago with the contact's number, which history
            // lists under the contact's name.
            activity.database.dao().putCall(CallRow("p1", "pbx", "p1", "+390612345678", "incoming", "missed", System.currentTimeMillis() - 60_000, null, 1L))
        }
        open("History")
        // Only "Calls" and "Recordings" are kept as the filter.
        rule.runOnUiThread { activity.historyFilter.value = "Voicemail" }
        // Waiting for "Calls" shows that the unsupported value was replaced and not kept.
        rule.waitUntil(5_000) { activity.historyFilter.value == "Calls" }
        waitFor("Ada Rossi")
        // The first node with the name is the history row; clicking it opens the detail for the
        // contact matched by number.
        rule.onAllNodes(hasText("Ada Rossi"))[0].performClick()
        rule.waitUntil(5_000) { activity.detailContact.value?.id == "c1" }
        assertEquals("+390612345678", activity.detailPhone.value)
        // detailPhone is cleared first, so the call-back click that follows acts on the history
        // row.
        rule.runOnUiThread { activity.detailPhone.value = null }
        rule.onNode(hasContentDescription("Call back") and hasParent(hasText("Ada Rossi"))).performClick()
        rule.waitUntil(5_000) { activity.navigationDestination.value == "Keypad" }
        assertEquals("+390612345678", activity.number.value)
        // Calling back from history fills the number but selects no contact.
        assertEquals(null, activity.selectedContactId.value)
    }

    @Test
    fun recordingsPlayStopShareAndShowMissingFiles() {
        // Every Robolectric media player reports a 2,000 ms duration, so playback can start
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        // Only kept.wav is written; the second recording row names gone.wav, which has no file and
        // so gets the unavailable state.
        File(activity.filesDir, "recordings").apply { mkdirs() }.resolve("kept.wav").writeBytes(ByteArray(64))
        store {
            activity.database.dao().putCall(CallRow("p1", "pbx", "p1", "+390612345678", "outgoing", "answered", System.currentTimeMillis() - 60_000, System.currentTimeMillis(), 1L))
            activity.database.dao().putRecording(RecordingRow("r1", "p1", "kept.wav", null, 64, "finalized", true, true))
            // This row points at call p2, for which no CallRow exists, and at a file that is
            // missing.
            activity.database.dao().putRecording(RecordingRow("r2", "p2", "gone.wav", null, 64, "finalized", true, true))
        }
        open("History")
        rule.onNodeWithText("Recordings").performClick()
        waitFor("Recording file unavailable")
        // Exactly one row shows the label, so the recording whose file exists is not flagged.
        assertEquals(1, rule.onAllNodes(hasText("Recording file unavailable")).fetchSemanticsNodes().size)

        // Exactly one play button is enabled, because the missing file's play button is disabled.
        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("Play recording") and isEnabled()).fetchSemanticsNodes().size == 1 }
        rule.onAllNodes(hasContentDescription("Play recording") and isEnabled())[0].performClick()
        // playback.fileName names the file being played and returns to null once playback stops.
        rule.waitUntil(5_000) { activity.playback.value.fileName == "kept.wav" }
        rule.onNodeWithContentDescription("Stop playback").performClick()
        rule.waitUntil(5_000) { activity.playback.value.fileName == null }

        // Only the row whose file exists can be shared.
        rule.onAllNodes(hasContentDescription("Share recording") and isEnabled())[0].performClick()
        // Sharing starts an ACTION_SEND intent, read back from Robolectric's record of started
        // activities.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).nextStartedActivity.action)
        // The disabled share button of the missing file carries the reason in its content
        // description.
        rule.onNodeWithContentDescription("Share unavailable · Recording file unavailable").assertExists()
    }

    @Test
    fun settingsSaveKeySoundOpenTheAccountAndShowUpdates() {
        open("Settings")
        // Sounds opens a subsection; the scroll brings the row into view before the click.
        rule.onNodeWithText("Sounds").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Key sound").performClick()
        rule.waitForIdle()
        assertFalse(activity.sound.value)
        // The toggle changes both the in-memory flag and the keySound preference; the read
        // defaults to true, so false proves the value was written.
        assertFalse(activity.preferences.getBoolean("keySound", true))

        // Back returns to the settings list before the account row is clicked.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("SIP account").performScrollTo().performClick()
        // The account row starts AccountActivity instead of changing the destination.
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        rule.onNodeWithText("Updates").performScrollTo().performClick()
        // Updates shows only a message that updates are not available.
        waitFor("Updates are not available yet")
    }
}
