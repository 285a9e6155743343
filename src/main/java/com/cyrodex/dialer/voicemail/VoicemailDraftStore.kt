package com.cyrodex.dialer.voicemail

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Voicemail greetings on this phone. A picked file is copied and checked first (a Candidate in
 * cacheDir/voicemail-drafts); saving it keeps it as the account's Draft in
 * noBackupFilesDir/voicemail-greetings, one file per account.
 */
class VoicemailDraftStore(private val context: Context) {
    /** A checked copy of a picked greeting, prepared for one account and not yet saved. */
    class Candidate internal constructor(val account: String, val file: File, val durationMs: Long)

    /** The greeting saved for an account on this phone. */
    class Draft internal constructor(val account: String, val file: File, val durationMs: Long)

    /**
     * Copies the picked file and accepts it only as MP3 audio of 1 to 120 seconds, under 10 MB;
     * anything else throws and leaves no copy behind.
     */
    suspend fun prepare(uri: Uri, account: String): Candidate = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "voicemail-drafts").apply { mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}.mp3")
        try {
            // One byte past the limit is read, so an oversized file is caught without reading it
            // all.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readNBytes(MAX_BYTES) }
                ?: error("Greeting unavailable")
            require(bytes.isNotEmpty() && bytes.size < MAX_BYTES) { "Greeting too large" }
            val durationMs = mp3DurationMs(bytes)
            require(durationMs in 1_000L..120_000L) { "Greeting length unsupported" }
            file.writeBytes(bytes)
            Candidate(account, file, durationMs)
        } catch (e: Exception) {
            file.delete()
            throw e
        }
    }

    fun previewFile(candidate: Candidate): File = candidate.file

    fun previewFile(draft: Draft): File = draft.file

    /**
     * Replaces the account's saved greeting with the candidate; the candidate's copy stays until
     * discarded.
     */
    suspend fun save(candidate: Candidate, account: String): Draft = withContext(Dispatchers.IO) {
        require(candidate.account == account) { "Greeting belongs to another account" }
        val directory = File(context.noBackupFilesDir, "voicemail-greetings").apply { mkdirs() }
        val name = greetingName(account)
        val pending = File(directory, "$name.pending")
        candidate.file.copyTo(pending, overwrite = true)
        val target = File(directory, "$name.mp3")
        check(pending.renameTo(target)) { "Greeting persistence unavailable" }
        Draft(account, target, candidate.durationMs)
    }

    /** The account's saved greeting, or null when none is saved on this phone. */
    suspend fun saved(account: String): Draft? = withContext(Dispatchers.IO) {
        File(context.noBackupFilesDir, "voicemail-greetings/${greetingName(account)}.mp3").takeIf(File::isFile)
            ?.let { Draft(account, it, mp3DurationMs(it.readBytes())) }
    }

    private fun greetingName(account: String) =
        MessageDigest.getInstance("SHA-256").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }

    suspend fun discard(candidate: Candidate) {
        withContext(Dispatchers.IO) { candidate.file.delete() }
    }

    private companion object {
        const val MAX_BYTES = 10 * 1024 * 1024

        // Layer III bitrates in kbit/s by index, for MPEG-1 and for MPEG-2 and 2.5.
        private val BITRATES_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val BITRATES_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        private val SAMPLE_RATES = mapOf(3 to intArrayOf(44100, 48000, 32000), 2 to intArrayOf(22050, 24000, 16000), 0 to intArrayOf(11025, 12000, 8000))

        /**
         * Sums the durations of the MPEG audio Layer III frames that follow an optional ID3v2 tag
         * (and any zero padding after it). The walk ends at the first byte that does not start a
         * whole frame, such as an ID3v1 tag; a file without a single frame is not MP3.
         */
        fun mp3DurationMs(bytes: ByteArray): Long {
            fun at(index: Int) = bytes[index].toInt() and 0xFF
            var position = 0
            if (bytes.size >= 10 && at(0) == 'I'.code && at(1) == 'D'.code && at(2) == '3'.code) {
                // The tag size is syncsafe: four bytes of seven bits each, after the 10-byte
                // header, plus a 10-byte footer when flagged.
                val size = (at(6) shl 21) or (at(7) shl 14) or (at(8) shl 7) or at(9)
                position = 10 + size + if (at(5) and 0x10 != 0) 10 else 0
            }
            while (position < bytes.size && at(position) == 0) position++
            var frames = 0
            var micros = 0L
            while (position + 4 <= bytes.size && at(position) == 0xFF && at(position + 1) and 0xE0 == 0xE0) {
                val version = (at(position + 1) shr 3) and 3
                val layer = (at(position + 1) shr 1) and 3
                val bitrateIndex = at(position + 2) shr 4
                val rateIndex = (at(position + 2) shr 2) and 3
                // Only Layer III counts; reserved versions, free-format and bad bitrates and
                // reserved sample rates end the walk.
                if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) break
                val bitrate = (if (version == 3) BITRATES_V1 else BITRATES_V2)[bitrateIndex] * 1000
                val sampleRate = SAMPLE_RATES.getValue(version)[rateIndex]
                val samples = if (version == 3) 1152 else 576
                val length = samples / 8 * bitrate / sampleRate + ((at(position + 2) shr 1) and 1)
                if (position + length > bytes.size) break
                frames++
                micros += samples * 1_000_000L / sampleRate
                position += length
            }
            require(frames > 0) { "MP3 required" }
            return micros / 1000
        }
    }
}
