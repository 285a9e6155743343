/*
 * Drives the bound CallService through its coroutine scope, with incoming calls simulated by the
 * SIP core, the platform calls exposed by CallsManager, and Robolectric's main looper. It checks
 * registration, calls, recording, audio routes and the receive-calls notification. start installs
 * the harness, saves a credential JSON in the secret store with the replacement-risk flag
 * accepted, and then binds the service. Each suspending service method is run through call, which
 * launches it on service.scope and pumps the looper until it completes. Results are read from
 * service.state, the route flows, the platform call list, the notifications captured by the shadow
 * service and the Room rows reached through db.
 */
package com.cyrodex.dialer.telephony

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import com.cyrodex.dialer.OrderedPhoneActivity
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.security.SecretStore
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.Core
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private lateinit var service: CallService

    @Before fun start() {
        TestHarness.install()
        saveAccount(5060)
        service = TestHarness.bindCallService()
    }

    /**
     * Writes the authorization flag and the account JSON; only the port varies between calls, and
     * the tests show 5080 refused and 5060 accepted.
     */
    private fun saveAccount(port: Int) {
        // commit writes synchronously, so the flag is in place before the service reads it.
        TestHarness.app.getSharedPreferences("sip-authorization", Context.MODE_PRIVATE).edit().putBoolean("replacementRiskAccepted", true).commit()
        val account = JSONObject().put("provider", "MessageNet").put("server", "sip.messagenet.it").put("username", "0212345")
            .put("authUsername", "0212345").put("password", "secret").put("port", port).put("transport", "TCP")
        SecretStore(TestHarness.app).put("sip-credentials", account.toString().toByteArray())
    }

    /** Runs the looper (and its clock) until [done], as the main thread of the app would. */
    private fun settle(done: () -> Boolean = { false }) {
        // At most 300 rounds of 50 ms of looper time, about 15 simulated seconds; it returns
        // quietly on timeout, so callers assert afterwards, and the short sleep gives other
        // threads time between rounds.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(2)
        }
    }

    private fun <T> call(block: suspend CallService.() -> T): Result<T> {
        // The block runs as a Deferred on the service's scope and can progress only while settle
        // pumps the main looper.
        val running = service.scope.async { block(service) }
        settle { running.isCompleted }
        // getCompletionExceptionOrNull throws if the Deferred has not finished, so a stuck call
        // surfaces as an exception; a failure inside the block becomes Result.failure.
        return running.getCompletionExceptionOrNull()?.let { Result.failure(it) } ?: Result.success(running.getCompleted())
    }

    /**
     * Database reads also go through call, so they run on the service scope while the looper is
     * pumped.
     */
    private fun <T> db(block: suspend () -> T): T = call { block() }.getOrThrow()

    /**
     * Connects with refresh off and forceRestart on; getOrThrow turns a failed connect into a test
     * failure.
     */
    private fun connect() = call { prepareApprovedAccount(refresh = false, forceRestart = true) }.getOrThrow()

    // The platform's list outlives each test, so the newest call is this test's.
    private fun platformCall() = CallsManager.platformCalls.value.last()

    /**
     * A call counts as ended only when the service phase is ended and the platform no longer lists
     * that call, so both sides have finished.
     */
    private fun ended(platform: Any) = service.state.value.phase == "ended" && platform !in CallsManager.platformCalls.value

    private fun ring(number: String): Call {
        // Waits until the service shows a caller name or reaches the incoming phase; it returns
        // the core's Call so a test can hang up from the caller's side.
        return Core.simulateIncomingCall(number).also { settle { service.state.value.callerName != null || service.state.value.phase == "incoming" } }
    }

    /**
     * The last notification the service posted in the foreground.
     */
    private fun notification(): Notification = shadowOf(service).lastForegroundNotification

    /**
     * A Bluetooth SCO output device for the shadow AudioManager.
     */
    private fun bluetooth(): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()

    @Test fun theSavedAccountRegistersAndDisconnectClosesIt() {
        connect()
        assertEquals("registered", service.state.value.registration)
        assertTrue(service.engine!!.hasConfiguredAccount())
        // The first registration approves the stored account for availability recovery.
        val approved = TestHarness.app.getSharedPreferences("sip-authorization", Context.MODE_PRIVATE).getString("successfulAccountCipherHash", null)
        // The stored hash must equal the one the service computes for the current account.
        assertEquals(call { accountCipherHash() }.getOrThrow(), approved)
        call { disconnectAccount() }.getOrThrow()
        assertEquals("not_registered", service.state.value.registration)
        // Disconnecting also drops the engine.
        assertNull(service.engine)
    }

    @Test fun anAccountThePoliciesRefuseLeavesNoEngine() {
        // Port 5080 breaks the required transport and port, so preparation fails before any engine
        // exists.
        saveAccount(5080)
        assertEquals("Explicit MessageNet TCP 5060 required", call { prepareApprovedAccount(false, true) }.exceptionOrNull()?.message)
        assertNull(service.engine)
        saveAccount(5060)
        // The port is correct again, but clearing the risk flag makes a second check refuse the
        // account.
        TestHarness.app.getSharedPreferences("sip-authorization", Context.MODE_PRIVATE).edit().putBoolean("replacementRiskAccepted", false).commit()
        assertEquals("Windows registration safety must be verified", call { prepareApprovedAccount(false, true) }.exceptionOrNull()?.message)
        assertNull(service.engine)
        // With no engine, dialing fails as well.
        assertTrue(call { dial("+390212345678") }.isFailure)
    }

    @Test fun anOutgoingCallConnectsMutesHoldsSendsTonesAndEndsIntoHistory() {
        connect()
        call { dial("+390212345678") }.getOrThrow()
        // The outgoing call reaches the connected phase only while the looper runs.
        settle { service.state.value.phase == "connected" }
        val callId = service.state.value.callId!!
        val platform = platformCall()
        assertEquals(CallAttributesCompat.DIRECTION_OUTGOING, platform.attributes.direction)
        assertTrue(platformCall().isActive)
        // updateCallActive returns true while a call is live and false after the hang-up further
        // down.
        assertTrue(service.updateCallActive())
        call { mute() }.getOrThrow()
        assertTrue(service.state.value.muted)
        call { mute() }.getOrThrow()
        assertFalse(service.state.value.muted)
        // Hold and unhold are driven from the platform call, and the service's phase follows each
        // one.
        platformCall().hold()
        settle { service.state.value.phase == "held" }
        assertEquals("held", service.state.value.phase)
        platformCall().unhold()
        settle { service.state.value.phase == "connected" }
        assertEquals("connected", service.state.value.phase)
        call { dtmf('5') }.getOrThrow()
        // 'x' is not a DTMF digit, so sending it fails while '5' succeeds.
        assertTrue(call { dtmf('x') }.isFailure)
        call { hangUp() }.getOrThrow()
        settle { ended(platform) }
        assertTrue(ended(platform))
        assertFalse(service.updateCallActive())
        val row = db { service.database.dao().call(callId) }!!
        // The history row keeps the number, the outgoing direction and the ended result, and the
        // cached call-timing value contains durationSeconds.
        assertEquals(listOf("+390212345678", "outgoing", "ended"), listOf(row.e164, row.direction, row.result))
        assertTrue(db { service.database.dao().cache("call-timing:$callId") }!!.value.contains("durationSeconds"))
    }

    @Test fun anIncomingCallIsNamedNotifiedAndAnsweredFromTheNotification() {
        connect()
        // A saved contact with the caller's number lets the service name the incoming call.
        db { service.database.dao().putContact(ContactRow("c1", "cyrodex-local", "c1", "+393331234567", "Ada Rossi", "", "r", null, null, false, 1L)) }
        ring("+393331234567")
        // platformAdded confirms the call reached the platform before its attributes are read.
        settle { service.state.value.callerName != null && service.lifecycle.platformAdded }
        assertEquals("incoming" to "Ada Rossi", service.state.value.phase to service.state.value.callerName)
        assertEquals(CallAttributesCompat.DIRECTION_INCOMING, platformCall().attributes.direction)
        val shown = notification()
        assertEquals(Notification.CATEGORY_CALL, shown.category)
        // The full-screen intent targets OrderedPhoneActivity.
        assertEquals(OrderedPhoneActivity::class.java.name, shadowOf(shown.fullScreenIntent).savedIntent.component!!.className)
        // The full-screen intent opens the closed phone screen without its intro; the content intent stays plain.
        val screen = Robolectric.buildActivity(OrderedPhoneActivity::class.java, shadowOf(shown.fullScreenIntent).savedIntent).create().get()
        assertFalse(screen.introEligible)
        assertFalse(shadowOf(shown.contentIntent).savedIntent.hasExtra("incoming"))
        assertEquals(listOf("Decline", "Answer"), shown.actions.map { it.title.toString() })
        // Delivers the Answer action's saved intent to onStartCommand, as the notification button
        // would.
        service.onStartCommand(shadowOf(shown.actions[1].actionIntent).savedIntent, 0, 1)
        settle { service.state.value.phase == "connected" && platformCall().isActive }
        assertEquals("connected", service.state.value.phase)
        assertTrue(platformCall().isActive)
        // After answering, the notification text changes to show a call in progress.
        assertEquals("Call in progress", notification().extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun unansweredIncomingCallsAreSavedAsDeclinedOrMissed() {
        connect()
        ring("+393331234567")
        settle { service.lifecycle.platformAdded }
        val declined = service.state.value.callId!!
        val first = platformCall()
        // Actions arrive in Decline, Answer order, the order the previous test checks.
        val (decline, answer) = notification().actions.map { shadowOf(it.actionIntent).savedIntent }
        service.onStartCommand(decline, 0, 1)
        settle { ended(first) }
        assertEquals("declined", db { service.database.dao().call(declined) }!!.result)
        // Answering a call that no longer rings is refused and marked on that call.
        service.onStartCommand(answer, 0, 2)
        // The refusal is reported through protocolError in the service state.
        settle { service.state.value.protocolError != null }
        assertEquals("Call answer unavailable", service.state.value.protocolError)
        // The caller gives up before anyone answers.
        val caller = ring("+393331234567")
        settle { service.lifecycle.platformAdded }
        val missed = service.state.value.callId!!
        val second = platformCall()
        // The caller hangs up before anyone answers, and the service saves the call as missed.
        caller.terminate()
        settle { ended(second) }
        assertEquals("missed" to "incoming", db { service.database.dao().call(missed) }!!.let { it.result to it.direction })
    }

    @Test fun aStoppedRecordingBecomesARecordingRowAndASecondIsRefused() {
        connect()
        call { dial("+390212345678") }.getOrThrow()
        settle { service.state.value.phase == "connected" }
        // Recording without consent is refused with this message.
        assertEquals("Recording consent required", call { record(false) }.exceptionOrNull()?.message)
        call { record(true) }.getOrThrow()
        settle { service.state.value.recording }
        assertTrue(service.state.value.recording)
        call { stopRecording() }.getOrThrow()
        // One recording a call: a second start would overwrite the first file.
        assertTrue(call { record(true) }.isFailure)
        // Exactly one recording row exists; recordings() is a flow, read once with first().
        val row = db { service.database.dao().recordings().first() }.single()
        val file = service.media.resolve(row.fileName)
        // The row belongs to this call, holds the SHA-256 of the file and is finalized.
        assertEquals(listOf(service.state.value.callId, service.media.sha256(file), "finalized"), listOf(row.callId, row.sha256, row.state))
        assertEquals(file.length(), row.bytes)
        // Consent to record is stored, but consent to upload is not.
        assertTrue(row.recordingConsent && !row.uploadConsent)
    }

    @Test fun routesFollowTheChoiceAndAVanishedHeadsetFallsBackToTheEarpiece() {
        // The built-in preference is set before any account or call exists.
        call { preferBuiltIn(CallEndpointCompat.TYPE_SPEAKER) }.getOrThrow()
        assertEquals(CallEndpointCompat.TYPE_SPEAKER, service.builtInPreference.value)
        connect()
        call { dial("+390212345678") }.getOrThrow()
        settle { service.currentRoute.value?.type == CallEndpointCompat.TYPE_SPEAKER }
        // The saved built-in choice applies when the call starts.
        assertEquals(CallEndpointCompat.TYPE_SPEAKER, service.currentRoute.value?.type)
        assertEquals(CallEndpointCompat.TYPE_SPEAKER, platformCall().currentEndpoint.type)
        val earpiece = service.routes.value.single { it.type == CallEndpointCompat.TYPE_EARPIECE }
        // route changes both the service's current route and the engine's selected platform route.
        call { route(earpiece) }.getOrThrow()
        assertEquals(earpiece, service.currentRoute.value)
        assertEquals("earpiece", service.engine!!.selectedPlatformRoute())
        val headset = bluetooth()
        val audio = shadowOf(TestHarness.app.getSystemService(AudioManager::class.java))
        // Adding a Bluetooth output makes one Bluetooth route and one headset appear.
        audio.addOutputDevice(headset, true)
        settle { service.routes.value.any { it.type == CallEndpointCompat.TYPE_BLUETOOTH } }
        assertEquals(1, service.headsets.value.size)
        val bluetooth = service.routes.value.single { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
        call { route(bluetooth) }.getOrThrow()
        assertEquals("bluetooth", service.engine!!.selectedPlatformRoute())
        // Removing the selected headset falls back to the earpiece, not to the speaker saved
        // earlier.
        audio.removeOutputDevice(headset, true)
        settle { service.currentRoute.value?.type == CallEndpointCompat.TYPE_EARPIECE }
        assertEquals(CallEndpointCompat.TYPE_EARPIECE, service.currentRoute.value?.type)
        assertEquals("earpiece", service.engine!!.selectedPlatformRoute())
        assertTrue(service.headsets.value.isEmpty())
        // useHeadphones stores the choice in savedHeadset even though no headset is connected now.
        call { useHeadphones(CallRoute("buds", "Buds")) }.getOrThrow()
        assertEquals(CallRoute("buds", "Buds"), service.savedHeadset.value)
    }

    @Test fun receivingCallsRegistersWithItsNotificationAndTurnsOff() {
        // Turning receiving on registers the account without an explicit connect and posts a
        // notification on the quiet channel.
        call { setReceiveCalls(true) }.getOrThrow()
        assertEquals("registered", service.state.value.registration)
        assertTrue(service.receiveCalls.value)
        assertEquals("availability-quiet-v1", notification().channelId)
        assertEquals("Receiving calls", notification().extras.getString(Notification.EXTRA_TITLE))
        call { setReceiveCalls(false) }.getOrThrow()
        val preferences = TestHarness.app.getSharedPreferences("phone-ui", Context.MODE_PRIVATE)
        // Turning it off clears both the flow and the receiveCalls preference, records an explicit
        // opt-out, and stops the foreground service.
        assertFalse(service.receiveCalls.value || preferences.getBoolean("receiveCalls", true))
        assertTrue(preferences.getBoolean("receiveCallsExplicitOptOut", false))
        assertTrue(shadowOf(service).isForegroundStopped)
        // A legacy channel the user turned off stays the one in use.
        TestHarness.app.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("availability", "Availability", NotificationManager.IMPORTANCE_NONE))
        call { setReceiveCalls(true) }.getOrThrow()
        // The existing availability channel, though disabled, is used in place of the quiet one.
        assertEquals("availability", notification().channelId)
    }

    @Test fun receivingCallsWithoutAnAccountReportsThatItCouldNotConnect() {
        // With no credentials stored, turning receiving on still completes, but the error appears
        // in the state and in the notification title.
        SecretStore(TestHarness.app).delete("sip-credentials")
        call { setReceiveCalls(true) }.getOrThrow()
        assertEquals("Incoming call availability could not connect", service.state.value.error)
        assertEquals("Not connected · Receiving calls", notification().extras.getString(Notification.EXTRA_TITLE))
    }
}
