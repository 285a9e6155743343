/*
 * Saves voicemail audio bytes as a randomly named .mp3 under the app cache on the IO dispatcher.
 * It refuses data that would go past a size quota, and keeps the file only if it reads back and
 * passes verification.
 */
package com.cyrodex.dialer

import android.content.Context
import com.cyrodex.dialer.core.SharedVoicemail
import com.cyrodex.dialer.core.VoicemailMessage
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val VoicemailCacheQuotaMegaBytes = 64L
/**
 * 64 × 1024 × 1024 = 67,108,864 bytes.
 */
private const val VoicemailCacheQuotaBytes = VoicemailCacheQuotaMegaBytes * 1024L * 1024L

internal class VoicemailCacheFileWriter(
    private val context: Context,
    private val data: ByteArray,
    private val message: VoicemailMessage
) {
    suspend fun write(): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "voicemail-messages")
        check(directory.isDirectory || directory.mkdirs())
        // Total size of the cached messages may not exceed the quota
        val usage = directory.listFiles()?.sumOf(File::length) ?: 0L
        check(usage + data.size <= VoicemailCacheQuotaBytes)
        val file = File(directory, UUID.randomUUID().toString() + ".mp3")
        try {
            file.writeBytes(data)
            check(SharedVoicemail.verifyAudio(message, file.readBytes()))
            file
        } catch (error: Throwable) {
            // Removing the file before rethrowing keeps a rejected or half-written file from
            // counting toward the quota later.
            file.delete()
            throw error
        }
    }
}
