/*
 * Runs one recording upload as a background job keyed by an operation id. scheduleExplicit
 * enqueues it with a network constraint and exponential backoff. doWork then reads the server
 * origin from the stored sync credentials, opens the Room database, checks the operation's state
 * and passes it to RecordingUpload. Each outcome maps to a success, retry or failure Result.
 */
package com.cyrodex.dialer.sync

import android.content.Context
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.media.LocalRecordings
import com.cyrodex.dialer.security.SecretStore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class UploadWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val operationId = inputData.getString("operationId") ?: return Result.failure()
        // A missing or malformed id fails at once without retrying, since a retry would see the
        // same input.
        if (runCatching { UUID.fromString(operationId) }.isFailure) return Result.failure()
        val secretStore = SecretStore(applicationContext)
        val credentialBytes = secretStore.get("sync-credentials") ?: return Result.failure()
        val origin = JSONObject(String(credentialBytes, Charsets.UTF_8)).getString("server")
        val db = Room
            .databaseBuilder(applicationContext, DialerDatabase::class.java, "cyrodex-dialer.db")
            .build()
        return try {
            val operation = db.dao().operation(operationId) ?: return Result.failure()
            // An operation already marked succeeded returns success so a rerun does not upload it
            // again; needs_review fails without retrying.
            if (operation.state == "succeeded") return Result.success()
            if (operation.state == "needs_review") return Result.failure()
            // The token lambda reads the store each time it runs rather than reusing
            // credentialBytes, and yields null if the entry is gone.
            val api = PrivateApi(origin) {
                secretStore.get("sync-credentials")?.let { JSONObject(String(it, Charsets.UTF_8)).getString("token") }
            }
            RecordingUpload(db, LocalRecordings(applicationContext), api).run(operation)
            Result.success()
        } catch (error: ApiFailure) {
            // The listed statuses fail for good; any other, such as 500, retries with the backoff
            // set in scheduleExplicit.
            if (error.status in setOf(400, 401, 403, 404, 409, 413, 415)) Result.failure() else Result.retry()
        } catch (e: IOException) {
            Result.retry()
        } catch (e: Exception) {
            Result.failure()
        } finally {
            // Runs on every exit from the try, including the early returns.
            db.close()
        }
    }

    companion object {
        fun scheduleExplicit(context: Context, operationId: String) {
            // Throws for a malformed id before anything is enqueued.
            UUID.fromString(operationId)
            val request = OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(workDataOf("operationId" to operationId))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With KEEP, scheduling an id again while its work is pending or running leaves the
            // existing request in place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "cyrodex-recording:$operationId",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
