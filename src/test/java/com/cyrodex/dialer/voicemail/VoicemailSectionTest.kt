/*
 * Tests the voicemail section, composed directly into OrderedPhoneActivity with setContent. It
 * covers choosing, previewing, saving and discarding a greeting, and playing and calling back
 * messages from a shared mailbox. Robolectric's media player reports a 2-second duration for every
 * source, and each player it creates is recorded in players, so tests check playback through the
 * newest player. A greeting is a file the test writes, returned through the shadow activity as the
 * result of the section's ACTION_OPEN_DOCUMENT request. Drafts, saved greetings and cached message
 * audio are then read back from the cache and no-backup directories.
 */
package com.cyrodex.dialer.voicemail

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.cyrodex.dialer.OrderedPhoneActivity
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.VoicemailSection
import com.cyrodex.dialer.core.MailboxBinding
import com.cyrodex.dialer.core.SharedMailboxAdapter
import com.cyrodex.dialer.core.VoicemailMessage
import com.cyrodex.dialer.core.VoicemailSnapshot
import com.cyrodex.dialer.security.SecretStore
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VoicemailSectionTest {
    private val rule = createAndroidComposeRule<OrderedPhoneActivity>()

    // The keystore and the call service must be in place before the phone screen starts.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestHarness.host()).around(rule)

    /**
     * Every player the section creates, in creation order; last() is the newest.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val activity get() = rule.activity
    /**
     * Greeting candidates that have not been saved; empty when the directory does not exist.
     */
    private val drafts get() = File(activity.cacheDir, "voicemail-drafts").listFiles().orEmpty()

    @Before
    fun setUp() {
        // Every created player reports 2,000 ms whatever its data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // The section needs a saved account; the message test changes the username later so a
        // listed message becomes stale.
        account("alice")
    }

    /**
     * Only the username and server are written to the stored account.
     */
    private fun account(username: String) = SecretStore(activity).put(
        "sip-credentials",
        JSONObject().put("username", username).put("server", "sip.example.it:5070").toString().toByteArray(),
    )

    /** MPEG-1 Layer III frames of 32 kbit/s at 32 kHz: 144 bytes and 36 ms each, zero payload. */
    private fun mp3(seconds: Int): ByteArray {
        // For 2 seconds, 2000 / 36 = 55, plus one gives 56 frames and 8,064 bytes; for 121 seconds
        // it gives 3,362 frames, about 121.03 s, past the 120-second limit in the chooser's
        // message.
        val frames = seconds * 1000 / 36 + 1
        return ByteArray(frames * 144).also { bytes ->
            for (i in 0 until frames) {
                // Each frame starts with the same three header bytes, and the rest of the frame
                // stays zero.
                bytes[i * 144] = 0xFF.toByte(); bytes[i * 144 + 1] = 0xFB.toByte(); bytes[i * 144 + 2] = 0x18
            }
        }
    }

    private fun show(adapter: SharedMailboxAdapter? = null) {
        // With no adapter the section's default overload is used; the message test passes its own.
        rule.runOnUiThread { activity.setContent { if (adapter == null) activity.VoicemailSection() else activity.VoicemailSection(adapter) } }
    }

    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Picks bytes in the document picker the section opens. */
    private fun choose(bytes: ByteArray, beforeResult: () -> Unit = {}) {
        val file = File(activity.filesDir, "picked.mp3").apply { writeBytes(bytes) }
        // assertIsEnabled throws until the chooser button is enabled, and runCatching turns each
        // throw into another poll.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Choose greeting").assertIsEnabled() }.isSuccess }
        click("Choose greeting")
        // beforeResult runs after the picker opens but before its result arrives, so a test can
        // change the lifecycle in between.
        beforeResult()
        rule.runOnUiThread {
            // The result goes to the last activity started for a result, which must be an
            // open-document request.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun greetingIsChosenPreviewedSavedAndDiscarded() {
        show()
        val audio = mp3(2)
        choose(audio)
        waitFor("New greeting chosen")
        click("Preview")
        // Preview plays the candidate on a newly created player.
        rule.waitUntil(5_000) { players.lastOrNull()?.isPlaying == true }

        click("Save")
        // Two nodes must show the saved-greeting text before the file is checked.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Greeting saved on this phone")).fetchSemanticsNodes().size == 2 }
        val saved = File(activity.noBackupFilesDir, "voicemail-greetings").listFiles()!!.single()
        assertArrayEquals(audio, saved.readBytes())
        // Saving releases the preview player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)

        // Discard drops the new candidate and keeps the saved greeting.
        choose(mp3(3))
        waitFor("New greeting chosen")
        // A chosen but unsaved greeting exists as a single draft file.
        assertEquals(1, drafts.size)
        click("Discard")
        rule.waitUntil(5_000) { drafts.isEmpty() }
        assertTrue(saved.exists())

        // Leaving the section stops playback and discards an unsaved candidate.
        choose(mp3(2))
        waitFor("New greeting chosen")
        click("Preview")
        rule.waitUntil(5_000) { players.last().isPlaying }
        // Replacing the content removes the section from composition; that stops playback and
        // deletes the draft.
        rule.runOnUiThread { activity.setContent { } }
        rule.waitUntil(5_000) { drafts.isEmpty() }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)

        // Opened again, the section shows the saved greeting, and Preview plays that file.
        show()
        waitFor("Greeting saved on this phone")
        click("Preview")
        rule.waitUntil(5_000) { players.last().isPlaying }
        // Preview now plays the saved file's path, not a draft.
        assertEquals(DataSource.toDataSource(saved.path), shadowOf(players.last()).dataSource)
    }

    @Test
    fun aFileThatIsNotAShortMp3GivesTheChoosersMessage() {
        show()
        // 121 seconds is outside the range in the message, so nothing is drafted and no greeting
        // is chosen.
        choose(mp3(121))
        waitFor("Choose an MP3, 1–120 seconds, under 10 MB")
        assertTrue(drafts.isEmpty())
        rule.onNodeWithText("No greeting chosen").assertExists()

        // A greeting picked while the screen is paused is refused, and the candidate it replaced
        // is gone with its file, so the section no longer offers it.
        choose(mp3(2))
        waitFor("New greeting chosen")
        // The screen drops to STARTED before the second pick's result is delivered.
        choose(mp3(3)) { rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED) }
        // The refused pick also deletes the earlier draft.
        rule.waitUntil(5_000) { drafts.isEmpty() }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Choose an MP3, 1–120 seconds, under 10 MB")
        rule.onNodeWithText("No greeting chosen").assertExists()
    }

    @Test
    fun settingsShowTheMailboxNotConnected() {
        rule.runOnUiThread {
            // Setting the destination and section directly opens the voicemail settings, where no
            // mailbox is connected.
            activity.navigationDestination.value = "Settings"
            activity.section.value = "Voicemail"
        }
        waitFor("Shared mailbox not connected")
    }

    @Test
    fun messageAudioIsVerifiedPlayedCalledBackAndRefusedOnceStale() {
        val audio = mp3(2)
        // Test adapter: fetch returns one message whose digest is the SHA-256 of the valid audio,
        // and audio returns whatever bytes holds, so the test controls when the digest matches.
        val adapter = object : SharedMailboxAdapter {
            var bytes = byteArrayOf(1, 2, 3)
            lateinit var message: VoicemailMessage
            override suspend fun fetch(binding: MailboxBinding): VoicemailSnapshot {
                // Hex-encoded SHA-256 of the valid audio, two lowercase digits per byte.
                val digest = MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }
                message = VoicemailMessage(binding.accountId, binding.mailboxId, "m1", "+390612345678", 1_700_000_000_000, 2, digest, true)
                return VoicemailSnapshot(binding.accountId, binding.mailboxId, "r1", listOf(message))
            }
            override suspend fun audio(binding: MailboxBinding, message: VoicemailMessage) = bytes
        }
        val cache = { File(activity.cacheDir, "voicemail-messages").listFiles().orEmpty() }
        show(adapter)
        // Waits for the listed message, shown with its caller's number.
        waitFor("● +390612345678")

        // Audio that does not match the message's digest is neither cached nor played.
        click("Play")
        waitFor("Message unavailable")
        // Mismatched bytes leave no cached file and create no player.
        assertTrue(cache().isEmpty())
        assertTrue(players.isEmpty())

        adapter.bytes = audio
        click("Retry")
        rule.waitUntil(5_000) { players.lastOrNull()?.isPlaying == true }
        // The verified audio is cached as one file and played.
        assertArrayEquals(audio, cache().single().readBytes())

        // Play again reuses the verified copy instead of fetching, once the section lists it.
        rule.waitForIdle()
        // These bytes would fail the digest, so successful playback shows the second Play used the
        // cached copy.
        adapter.bytes = byteArrayOf(9)
        click("Play")
        rule.waitUntil(5_000) { players.size == 2 && players.last().isPlaying }
        assertEquals(1, cache().size)

        rule.runOnUiThread { activity.navigationDestination.value = "Settings" }
        // Call back switches to the Keypad with the message's number and stops playback.
        click("Call back")
        rule.waitUntil(5_000) { activity.number.value == "+390612345678" }
        assertEquals("Keypad", activity.navigationDestination.value)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)

        // Once the saved account changes, the listed message is no longer current.
        rule.runOnUiThread { activity.navigationDestination.value = "Settings"; activity.number.value = "" }
        // After the username changes, Call back is refused and the destination and number stay
        // untouched.
        account("bob")
        click("Call back")
        waitFor("Message unavailable")
        assertEquals("Settings", activity.navigationDestination.value)
        assertEquals("", activity.number.value)
    }
}
