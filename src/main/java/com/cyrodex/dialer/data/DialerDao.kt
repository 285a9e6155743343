package com.cyrodex.dialer.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Every put replaces the row with the same primary key. History reads newest first, with
 * pbxCallId breaking ties so paging offsets stay stable.
 */
@Dao
interface DialerDao {
    @Query("SELECT * FROM contacts ORDER BY name COLLATE NOCASE, id")
    fun contacts(): Flow<List<ContactRow>>

    @Query("SELECT * FROM cache WHERE `key` LIKE 'user-contact:%' ORDER BY `key`")
    fun userContactMetadata(): Flow<List<CacheRow>>

    @Query("SELECT * FROM calls ORDER BY startedAt DESC, pbxCallId DESC")
    fun calls(): Flow<List<CallRow>>

    /**
     * Recordings of the newest calls first; a recording whose call is not stored sorts last, latest
     * written first.
     */
    @Query("SELECT recordings.* FROM recordings LEFT JOIN calls ON calls.pbxCallId = recordings.callId ORDER BY calls.startedAt IS NULL, calls.startedAt DESC, recordings.rowid DESC")
    fun recordings(): Flow<List<RecordingRow>>

    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun contact(id: String): ContactRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putContact(row: ContactRow)

    @Query("SELECT COUNT(*) FROM contacts")
    suspend fun contactCount(): Int

    @Query("SELECT * FROM contacts WHERE e164 = :e164 ORDER BY id")
    suspend fun contactsFor(e164: String): List<ContactRow>

    @Query("SELECT * FROM calls WHERE pbxCallId = :pbxCallId")
    suspend fun call(pbxCallId: String): CallRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCall(row: CallRow)

    @Query("SELECT COUNT(*) FROM calls")
    suspend fun callCount(): Int

    @Query("SELECT * FROM calls ORDER BY startedAt DESC, pbxCallId DESC LIMIT :limit OFFSET :offset")
    suspend fun historyPage(limit: Int, offset: Int): List<CallRow>

    /**
     * The call's position in [historyPage] order, or null when no such call is stored.
     */
    @Query("SELECT (SELECT COUNT(*) FROM calls AS c WHERE c.startedAt > t.startedAt OR (c.startedAt = t.startedAt AND c.pbxCallId > t.pbxCallId)) FROM calls AS t WHERE t.pbxCallId = :pbxCallId")
    suspend fun historyOffsetFor(pbxCallId: String): Int?

    @Query("SELECT * FROM cache WHERE `key` = :key")
    suspend fun cache(key: String): CacheRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCache(row: CacheRow)

    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun recording(id: String): RecordingRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putRecording(row: RecordingRow)

    /**
     * Queued operations and ones a stopped run left running, oldest written first.
     */
    @Query("SELECT * FROM outbox WHERE state IN ('queued', 'running') ORDER BY rowid")
    suspend fun pending(): List<OutboxRow>

    @Query("SELECT * FROM outbox WHERE operationId = :operationId")
    suspend fun operation(operationId: String): OutboxRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putOutbox(row: OutboxRow)
}
