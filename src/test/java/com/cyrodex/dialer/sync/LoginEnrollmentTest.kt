/*
 * Runs the login screen's enrollment form end to end against a local trusted server. It finds
 * Compose semantics nodes in the real view tree and calls their SetText and OnClick actions
 * directly. start installs the harness, starts a server that accepts the generated code, launches
 * the activity and advances the clock until Connect appears; stop closes the server after each
 * test. Outcomes are read as on-screen text, and a successful enrollment is also checked in the
 * secret store.
 */
package com.cyrodex.dialer.sync

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.cyrodex.dialer.AccountActivity
import com.cyrodex.dialer.LoginActivity
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.security.SecretStore
import com.cyrodex.server.CyrodexServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginEnrollmentTest {
    /**
     * A 43-character code that the server is started with; the refused-code test uses a different
     * code of the same length.
     */
    private val code = "enrol_" + "k".repeat(37)
    private lateinit var server: CyrodexServer
    private lateinit var activity: LoginActivity

    @Before fun start() {
        TestHarness.install()
        server = TestHarness.trustedServer(code)
        activity = TestHarness.launch(LoginActivity::class.java).get()
        TestHarness.idle(500) { TestHarness.advance(50); "Connect" in TestHarness.screenTexts(activity) }
    }

    @After fun stop() = server.close()

    /**
     * Walks views depth-first; at a Compose root it gathers the unmerged semantics tree one level
     * at a time, and generateSequence stops when ifEmpty turns a childless level into null.
     */
    private fun nodes(view: View = activity.window.decorView): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> generateSequence(listOf(view.semanticsOwner.unmergedRootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten().toList()
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the node's own text plus the text of all its descendants, so a button whose label
     * sits in a child node still matches "Connect".
     */
    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    /** Types into the server and code fields (when given) and taps Connect, as a user would. */
    private fun connect(address: String? = null, enrollment: String? = null) {
        // Editable fields in tree order: the first receives the address and the second the code.
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        // listOfNotNull drops absent values, so connect() with no arguments types nothing and
        // submits what the fields already hold.
        listOfNotNull(address, enrollment).forEachIndexed { index, text -> fields[index].config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
        nodes().first { SemanticsActions.OnClick in it.config && "Connect" in it.texts() }.config[SemanticsActions.OnClick].action!!()
    }

    /**
     * Polls for up to 15 seconds, advancing the clock 50 ms per check; on timeout the expected
     * text becomes the failure message.
     */
    private fun shows(text: String) = assertTrue(text, TestHarness.idle(15_000) { TestHarness.advance(50); text in TestHarness.screenTexts(activity) })

    @Test fun enrollsTheDeviceAndThenOffersTheAccount() {
        connect(server.origin, code)
        shows("Device enrollment saved")
        // The enrollment grant is stored under sync-credentials as UTF-8 JSON and names the server
        // that issued it.
        val grant = JSONObject(String(SecretStore(TestHarness.app).get("sync-credentials")!!, Charsets.UTF_8))
        assertEquals(server.origin, grant.getString("server"))
        // Once enrollment is saved, a second Connect with no new input moves on to
        // AccountActivity.
        connect()
        assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun aCodeTheServerRefusesIsReported() {
        connect(server.origin, "z".repeat(43))
        shows("Enrollment code rejected or expired")
    }

    @Test fun missingPlainOrMalformedInputIsRefused() {
        connect()
        shows("Enter the server address and device enrollment code")
        // The valid code with the same address switched to plain HTTP.
        connect(server.origin.replace("https:", "http:"), code)
        shows("Use a private HTTPS server and a valid enrollment code")
        // An HTTPS address with a 12-character code, refused with the same message as the HTTP
        // case.
        connect("https://localhost:1", "w".repeat(12))
        shows("Use a private HTTPS server and a valid enrollment code")
    }
}
