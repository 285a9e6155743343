/*
 * Drives the account screen through its Compose semantics tree and its exposed state values,
 * covering saving, validation, connecting, importing from a PC and deleting. Every test starts
 * from setUp, which installs the device keystore and binds CallService before the screen opens, so
 * both are in place when the activity starts. Buttons are pressed by finding the node whose text
 * equals the label and invoking its OnClick action. Each check then waits on the status value,
 * because saving, connecting and importing finish on background work and later frames.
 */
package com.cyrodex.dialer.account

import android.content.Context
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cyrodex.dialer.AccountActivity
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.security.SecretStore
import java.io.File
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private lateinit var activity: AccountActivity

    @Before
    fun setUp() {
        // Must run before open: the screen reads and writes SecretStore, which needs the keystore
        // installed first.
        TestHarness.install()
        TestHarness.bindCallService()
        activity = open()
    }

    /**
     * Returns only once the status is non-empty, meaning the screen has reported its first state,
     * so no test clicks into a form that is still loading.
     */
    private fun open(): AccountActivity = TestHarness.launch(AccountActivity::class.java).get().also { a ->
        await { a.status.value.isNotEmpty() }
    }

    /** Lets main-looper time and background work pass until [done] holds (frames need the clock to move). */
    private fun await(done: () -> Boolean) = TestHarness.idle(10_000) { TestHarness.advance(20); done() }

    /**
     * Depth-first search of the view tree for the first Compose root; it returns null when the
     * window holds none, and click then fails through the non-null assertion.
     */
    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * Flattens the semantics tree in pre-order, parent before children, so click acts on the first
     * matching node in that order.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** Clicks the button labelled [label] through its semantics action, as a tap does. */
    private fun click(label: String) = nodes(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        .config[SemanticsActions.OnClick].action!!()

    /**
     * The wait can time out without failing, so the assertion afterwards is what reports a wrong
     * or missing status, showing the actual value.
     */
    private fun awaitStatus(expected: String, on: AccountActivity = activity) {
        await { on.status.value == expected }
        assertEquals(expected, on.status.value)
    }

    /**
     * Fills only username and password and relies on the form's other defaults passing validation;
     * the reopen test shows those defaults (MessageNet, sip.messagenet.it:5060 over TCP).
     */
    private fun saveValid() {
        activity.username.value = "alice"; activity.password.value = "secret"
        click("Save")
        awaitStatus("Account saved")
    }

    @Test
    fun savedAccountIsLoadedWhenTheScreenReopens() {
        saveValid()
        activity.finish()
        // A fresh activity must read the account back from storage; the status and the "Saved
        // account" text arrive separately, so each is awaited before the screen is read.
        val again = open()
        awaitStatus("Account saved", again)
        await { "Saved account" in TestHarness.screenTexts(again) }
        val texts = TestHarness.screenTexts(again)
        assertTrue(texts.containsAll(listOf("Provider: MessageNet", "Server: sip.messagenet.it:5060 · TCP", "Username: alice")))
        assertEquals("alice", again.username.value)
    }

    @Test
    fun invalidFieldsShowTheirMessage() {
        // Each case first resets every field to a valid value and then breaks exactly one, so the
        // status shown can only come from that field's check.
        listOf(
            { a: AccountActivity -> a.port.value = "0" } to "Enter a port from 1 to 65535",
            { a: AccountActivity -> a.server.value = "pbx.example.com:5070" } to "Enter a domain without a URL or port",
            { a: AccountActivity -> a.transport.value = "UDP" } to "MessageNet requires TCP port 5060 on this phone",
            { a: AccountActivity -> a.username.value = "" } to "Enter your username",
        ).forEach { (change, message) ->
            activity.server.value = "sip.messagenet.it"; activity.port.value = "5060"; activity.transport.value = "TCP"
            activity.username.value = "alice"; activity.password.value = "secret"
            change(activity)
            click("Save")
            awaitStatus(message)
        }
        // After four refused saves the saved flag is still false, so no invalid form was stored.
        assertFalse(activity.saved.value)
    }

    @Test
    fun connectRegistersTheSavedAccount() {
        // The phone screen accepts the replacement risk before any registration (saveDefaultSipAccount).
        activity.getSharedPreferences("sip-authorization", Context.MODE_PRIVATE).edit().putBoolean("replacementRiskAccepted", true).commit()
        // Connect acts on the stored account, so the save has to finish before the click.
        saveValid()
        click("Connect")
        awaitStatus("Connected")
    }

    @Test
    fun importFromPcFillsTheFormAndCancelClearsTheSession() {
        // Import works through files in this directory: the screen writes ready.json with a
        // session id and a public key, and the test answers with envelope.json.
        val root = File(activity.noBackupFilesDir, "usb-provisioning")
        click("Import from PC")
        awaitStatus("Waiting for PC…")
        click("Cancel import")
        awaitStatus("Import cancelled")
        // Cancelling removes ready.json, so no session is left on offer.
        assertFalse(File(root, "ready.json").exists())

        click("Import from PC")
        awaitStatus("Waiting for PC…")
        val ready = JSONObject(File(root, "ready.json").readText())
        // The session id binds the envelope to this offer: it appears in the account JSON and in
        // the envelope, and it serves as the AES-GCM associated data.
        val session = ready.getString("sessionId")
        val account = JSONObject().put("sessionId", session).put("autoConnect", false).put("provider", "Office PBX")
            .put("server", "pbx.example.com").put("port", 5070).put("transport", "TLS")
            .put("username", "bob").put("authUsername", "bob-auth").put("password", "pw")
        // The envelope uses hybrid encryption: a fresh 32-byte AES key and a 12-byte nonce encrypt
        // the account with GCM and a 128-bit tag, and only the key is encrypted to the screen's
        // RSA key.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        gcm.updateAAD(session.toByteArray())
        val oaep = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE")
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(ready.getString("publicKey"), Base64.NO_WRAP)))
        // OAEP here uses SHA-256 as the digest but SHA-1 for MGF1; the decrypting side must use
        // the same pair, or unwrapping fails.
        oaep.init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // The envelope repeats publicKeySHA256 from ready.json, naming the offered key that
        // wrapped the AES key.
        File(root, "envelope.json").writeText(
            JSONObject().put("schemaVersion", "cyrodex.usb-sip.v1").put("sessionId", session)
                .put("publicKeySHA256", ready.getString("publicKeySHA256")).put("wrappedKey", b64(oaep.doFinal(key)))
                .put("nonce", b64(nonce)).put("ciphertext", b64(gcm.doFinal(account.toString().toByteArray()))).toString(),
        )
        awaitStatus("Account imported")
        // The fields are filled from the store after the status changes.
        await { activity.savedFields.value.contains("Username: bob") }
        // The password field is expected to be empty after import even though the envelope carried
        // one; the port arrives as the number 5070 and reads back as the text "5070".
        with(activity) {
            assertEquals(listOf("Office PBX", "pbx.example.com", "bob", "bob-auth", "5070", "TLS", ""),
                listOf(provider.value, server.value, username.value, authUsername.value, port.value, transport.value, password.value))
        }
        // A successful import deletes envelope.json.
        assertFalse(File(root, "envelope.json").exists())
    }

    @Test
    fun deleteRemovesTheSavedAccount() {
        saveValid()
        click("Delete account")
        awaitStatus("Account deleted")
        assertFalse(activity.saved.value)
        // Deletion is checked in storage as well: the sip-credentials entry is gone, not only the
        // on-screen flag.
        assertNull(SecretStore(activity).get("sip-credentials"))
    }
}
