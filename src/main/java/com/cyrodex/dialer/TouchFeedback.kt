/*
 * Plays a short click sound and a keyboard haptic for dialer touches, allowing sound only when no
 * call is active, the ringer is normal, Do Not Disturb is off and system volume is above zero.
 * Tones are loaded into a one-stream SoundPool, and the load listener marks each sample id ready;
 * previews play only ready ids. play sends the sound work to an IO coroutine, while the haptic
 * runs directly on the view. Each instance registers weakly in a shared list so silenceAll can
 * stop every instance's current stream. After close, load, silence and preview do nothing.
 */
package com.cyrodex.dialer

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.view.HapticFeedbackConstants
import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TouchFeedback(private val context: Context) {
    private val feedbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val audio = context.getSystemService(AudioManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val preferences = context.getSharedPreferences("phone-ui", android.content.Context.MODE_PRIVATE)
    /**
     * With one stream, at most one click sounds at a time.
     */
    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .build()
    private val samples = ConcurrentHashMap<String, Int>()
    private val loaded = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Id of the last started stream, or 0 when none; read and written under the instance lock.
     */
    private var stream = 0
    @Volatile private var closed = false
    @Volatile var callActive: () -> Boolean = { false }

    init {
        instances.add(WeakReference(this))
        // Status 0 means the sample decoded; ids that finish loading after close are not recorded.
        pool.setOnLoadCompleteListener { _, id, status -> if (!closed && status == 0) loaded.add(id) }
    }

    @Synchronized
    fun load() {
        if (!closed) {
            // pool.load returns an id right away while decoding goes on in the background, so an
            // id is playable only once the listener adds it to loaded. A non-empty map makes
            // repeat calls do nothing.
            if (samples.isEmpty()) tones.forEach { samples[it.key] = pool.load(context, it.resource, 1) }
        }
    }

    @Synchronized
    fun close() {
        if (!closed) {
            closed = true
            feedbackScope.cancel()
            pool.release()
            samples.clear()
            loaded.clear()
        }
    }

    @Synchronized
    fun silence() {
        if (!closed && stream != 0) {
            pool.stop(stream)
            stream = 0
        }
    }

    /**
     * Falls back to the first tone when no key is stored or the stored key is not in tones.
     */
    fun selectedTone() = tones.firstOrNull { it.key == preferences.getString("clickTone", null) } ?: tones.first()

    fun selectTone(key: String) {
        // Unknown keys throw IllegalArgumentException and are not stored.
        require(tones.any { it.key == key })
        preferences.edit().putString("clickTone", key).apply()
    }

    // Sound plays only outside calls, in normal ringer mode, without Do Not Disturb and with system volume up.
    private fun permitted() = !closed && !nativeCallActive() && !callActive() && audio.ringerMode == AudioManager.RINGER_MODE_NORMAL && notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL && audio.getStreamVolume(AudioManager.STREAM_SYSTEM) > 0

    /**
     * Checks run in the same order as permitted(), so the first failing condition decides the
     * message; for example, a silent ringer during a call still reports the call.
     */
    fun soundStatus(): String {
        if (nativeCallActive() || callActive()) return "Available after the call"
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return "Phone is silent"
        if (notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return "Do Not Disturb is on"
        if (audio.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) return "Phone sound is off"
        return if (samples[selectedTone().key]?.let { it in loaded } == true) "Ready" else "Loading sound"
    }

    fun preview(key: String): Boolean {
        if (!permitted()) return false
        val id = samples[key] ?: return false
        if (id !in loaded) return false
        // A stored value of 1.5 is clamped to 1.0; with nothing stored, 0.22 is used.
        val volume = preferences.getFloat("clickVolume", 0.22f).coerceIn(0f, 1f)
        return synchronized(this) {
            // Rechecked under the lock because close or the call state may change after
            // permitted(); close takes the same lock, so play is never reached on a released pool.
            if (closed || nativeCallActive() || callActive()) false else {
                stream = pool.play(id, volume, volume, 1, 0, 1f)
                stream != 0
            }
        }
    }

    fun play(view: View, sound: Boolean, vibration: Boolean) {
        if (sound && !closed) {
            // runCatching discards any exception from the background preview.
            feedbackScope.launch { runCatching { preview(selectedTone().key) } }
        }
        if (vibration) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS)
        }
    }

    companion object {
        private val instances = CopyOnWriteArrayList<WeakReference<TouchFeedback>>()

        /**
         * Call-state check shared by all instances and used alongside each instance's callActive.
         */
        @Volatile var nativeCallActive: () -> Boolean = { false }

        fun silenceAll() {
            // Drops references to collected instances before silencing the rest.
            instances.removeAll { it.get() == null }
            instances.mapNotNull { it.get() }.forEach { it.silence() }
        }

        val tones = listOf(
            ClickTone("soft-glass", "Soft glass", R.raw.click_soft_glass),
            ClickTone("silk-tap", "Silk tap", R.raw.click_silk_tap),
            ClickTone("light-pearl", "Light pearl", R.raw.click_light_pearl),
            ClickTone("warm-key", "Warm key", R.raw.click_warm_key),
            ClickTone("air-touch", "Air touch", R.raw.click_air_touch),
            ClickTone("clear-drop", "Clear drop", R.raw.click_clear_drop),
            ClickTone("quiet-switch", "Quiet switch", R.raw.click_quiet_switch),
            ClickTone("lilac-tick", "Lilac tick", R.raw.click_lilac_tick),
            ClickTone("rounded-note", "Rounded note", R.raw.click_rounded_note),
            ClickTone("fine-spark", "Fine spark", R.raw.click_fine_spark),
        )
    }
}
