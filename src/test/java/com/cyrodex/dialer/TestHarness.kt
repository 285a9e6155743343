package com.cyrodex.dialer

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.cyrodex.dialer.security.SecretStore
import com.cyrodex.dialer.sync.Enrollment
import com.cyrodex.dialer.sync.PrivateApi
import com.cyrodex.dialer.telephony.CallService
import com.cyrodex.server.CyrodexServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.android.controller.ActivityController

/**
 * Plays the Android host's part for tests and the start: the device keystore, a bindable and
 * startable CallService, launching activities and following their forwards, reading the screen.
 */
object TestHarness {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Installs the stand-in device keystore; call first in every test that reaches SecretStore. */
    fun install() {
        AndroidKeyStoreStandIn.install()
    }

    /** Creates CallService as Android would and hands its binder to every bindService of it. */
    fun bindCallService(): CallService {
        val service = Robolectric.buildService(CallService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CallService::class.java), service.onBind(Intent(app, CallService::class.java)))
        this.service = service
        return service
    }

    /** The CallService that bindCallService made. */
    var service: CallService? = null
        private set

    /** A rule that puts the host's part in place before a screen rule starts its activity. */
    fun host(before: () -> Unit = {}): TestRule = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                install()
                bindCallService()
                before()
                base.evaluate()
            }
        }
    }

    /** Delivers the intents started for CallService (startService, notification actions) to onStartCommand. */
    fun deliverServiceStarts() {
        val service = this.service ?: return
        var startId = 1
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == CallService::class.java.name) service.onStartCommand(intent, 0, startId++)
        }
    }

    /** Starts the Cyrodex server stand-in on loopback, accepting [codes]; only the test trusts its certificate. */
    fun trustedServer(vararg codes: String): CyrodexServer = CyrodexServer(codes.toSet()).also {
        HttpsURLConnection.setDefaultSSLSocketFactory(it.sslContext.socketFactory)
    }

    /** Enrolls this device with [server] and gives the API that sends the token the enrollment stored. */
    fun enrolledApi(server: CyrodexServer, code: String): PrivateApi {
        val store = SecretStore(app)
        Enrollment(store).enroll(server.origin, code)
        return PrivateApi(server.origin) { JSONObject(String(store.get("sync-credentials")!!, Charsets.UTF_8)).getString("token") }
    }

    /** Runs the main looper, with time for background dispatchers, until [done] holds or time runs out. */
    fun idle(timeoutMs: Long = 5_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            deliverServiceStarts()
            if (done()) return true
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Lets [ms] of main-looper time pass (animations, intro frames, delays). */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Launches the launcher activity from a MAIN/LAUNCHER intent and follows its forwards to the screen it settles on. */
    fun launchLauncher(): Activity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        var activity: Activity = launch(Class.forName(info.name) as Class<Activity>, main.setClassName(app, info.name)).get()
        idle(500)
        while (true) {
            // Only the app's own screens are followed; a permission request or a share is the system's.
            val next = shadowOf(activity).nextStartedActivity ?: break
            val name = next.component?.className?.takeIf { next.component?.packageName == app.packageName } ?: continue
            @Suppress("UNCHECKED_CAST")
            activity = launch(Class.forName(name) as Class<Activity>, next).get()
            idle(500)
        }
        return activity
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    /** Every text on the activity's Compose screen, in semantics order. */
    fun screenTexts(activity: Activity): List<String> =
        composeRoots(activity.window.decorView).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** Writes the activity's window as a PNG; needs @GraphicsMode(NATIVE) on the test. */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, { }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        file.parentFile?.mkdirs()
        ImageIO.write(image, "png", file)
        return file
    }
}
