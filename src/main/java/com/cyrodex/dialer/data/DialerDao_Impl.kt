package com.cyrodex.dialer.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length")
public class DialerDao_Impl(
  __db: RoomDatabase,
) : DialerDao {
  private val __db: RoomDatabase = __db

  // Each adapter binds every column of its row in the order of its INSERT statement; REPLACE
  // deletes a row with the same primary key first, so a put overwrites it.
  private val __insertAdapterOfContactRow: EntityInsertAdapter<ContactRow> = object : EntityInsertAdapter<ContactRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contacts` (`id`,`sourceSystem`,`sourceId`,`e164`,`name`,`notes`,`durableReceipt`,`accountId`,`customerId`,`crmAccepted`,`revision`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ContactRow) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.sourceSystem)
      statement.bindText(3, entity.sourceId)
      statement.bindText(4, entity.e164)
      statement.bindText(5, entity.name)
      statement.bindText(6, entity.notes)
      bindNullable(statement, 7, entity.durableReceipt)
      bindNullable(statement, 8, entity.accountId)
      bindNullable(statement, 9, entity.customerId)
      statement.bindBoolean(10, entity.crmAccepted)
      statement.bindLong(11, entity.revision)
    }
  }

  private val __insertAdapterOfCallRow: EntityInsertAdapter<CallRow> = object : EntityInsertAdapter<CallRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `calls` (`pbxCallId`,`sourceSystem`,`sourceId`,`e164`,`direction`,`result`,`startedAt`,`endedAt`,`revision`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CallRow) {
      statement.bindText(1, entity.pbxCallId)
      statement.bindText(2, entity.sourceSystem)
      statement.bindText(3, entity.sourceId)
      statement.bindText(4, entity.e164)
      statement.bindText(5, entity.direction)
      statement.bindText(6, entity.result)
      statement.bindLong(7, entity.startedAt)
      val _endedAt = entity.endedAt
      if (_endedAt == null) statement.bindNull(8) else statement.bindLong(8, _endedAt)
      statement.bindLong(9, entity.revision)
    }
  }

  private val __insertAdapterOfRecordingRow: EntityInsertAdapter<RecordingRow> = object : EntityInsertAdapter<RecordingRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recordings` (`id`,`callId`,`fileName`,`sha256`,`bytes`,`state`,`bothVoicesVerified`,`recordingConsent`,`uploadConsent`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RecordingRow) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.callId)
      statement.bindText(3, entity.fileName)
      bindNullable(statement, 4, entity.sha256)
      statement.bindLong(5, entity.bytes)
      statement.bindText(6, entity.state)
      statement.bindBoolean(7, entity.bothVoicesVerified)
      statement.bindBoolean(8, entity.recordingConsent)
      statement.bindBoolean(9, entity.uploadConsent)
    }
  }

  private val __insertAdapterOfOutboxRow: EntityInsertAdapter<OutboxRow> = object : EntityInsertAdapter<OutboxRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox` (`operationId`,`kind`,`entityId`,`payload`,`baseRevision`,`state`,`serverRecordingId`,`offset`,`failureCode`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxRow) {
      statement.bindText(1, entity.operationId)
      statement.bindText(2, entity.kind)
      statement.bindText(3, entity.entityId)
      statement.bindText(4, entity.payload)
      statement.bindLong(5, entity.baseRevision)
      statement.bindText(6, entity.state)
      bindNullable(statement, 7, entity.serverRecordingId)
      statement.bindLong(8, entity.offset)
      bindNullable(statement, 9, entity.failureCode)
    }
  }

  private val __insertAdapterOfCacheRow: EntityInsertAdapter<CacheRow> = object : EntityInsertAdapter<CacheRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cache` (`key`,`value`,`updatedAt`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CacheRow) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      statement.bindLong(3, entity.updatedAt)
    }
  }

  // The flows re-run their query whenever the invalidation tracker reports a write to one of the
  // named tables.
  public override fun contacts(): Flow<List<ContactRow>> = createFlow(__db, false, arrayOf("contacts")) { _connection ->
    query(_connection, "SELECT * FROM contacts ORDER BY name COLLATE NOCASE, id", {}, ::contactRows)
  }

  public override fun userContactMetadata(): Flow<List<CacheRow>> = createFlow(__db, false, arrayOf("cache")) { _connection ->
    query(_connection, "SELECT * FROM cache WHERE `key` LIKE 'user-contact:%' ORDER BY `key`", {}, ::cacheRows)
  }

  public override fun calls(): Flow<List<CallRow>> = createFlow(__db, false, arrayOf("calls")) { _connection ->
    query(_connection, "SELECT * FROM calls ORDER BY startedAt DESC, pbxCallId DESC", {}, ::callRows)
  }

  public override fun recordings(): Flow<List<RecordingRow>> = createFlow(__db, false, arrayOf("recordings", "calls")) { _connection ->
    query(_connection, "SELECT recordings.* FROM recordings LEFT JOIN calls ON calls.pbxCallId = recordings.callId ORDER BY calls.startedAt IS NULL, calls.startedAt DESC, recordings.rowid DESC", {}, ::recordingRows)
  }

  public override suspend fun contact(id: String): ContactRow? = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM contacts WHERE id = ?", { it.bindText(1, id) }, ::contactRows).firstOrNull()
  }

  public override suspend fun putContact(row: ContactRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactRow.insert(_connection, row)
  }

  public override suspend fun contactCount(): Int = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT COUNT(*) FROM contacts", {}, ::firstInt) ?: 0
  }

  public override suspend fun contactsFor(e164: String): List<ContactRow> = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM contacts WHERE e164 = ? ORDER BY id", { it.bindText(1, e164) }, ::contactRows)
  }

  public override suspend fun call(pbxCallId: String): CallRow? = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM calls WHERE pbxCallId = ?", { it.bindText(1, pbxCallId) }, ::callRows).firstOrNull()
  }

  public override suspend fun putCall(row: CallRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallRow.insert(_connection, row)
  }

  public override suspend fun callCount(): Int = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT COUNT(*) FROM calls", {}, ::firstInt) ?: 0
  }

  public override suspend fun historyPage(limit: Int, offset: Int): List<CallRow> = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM calls ORDER BY startedAt DESC, pbxCallId DESC LIMIT ? OFFSET ?", {
      it.bindLong(1, limit.toLong())
      it.bindLong(2, offset.toLong())
    }, ::callRows)
  }

  public override suspend fun historyOffsetFor(pbxCallId: String): Int? = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT (SELECT COUNT(*) FROM calls AS c WHERE c.startedAt > t.startedAt OR (c.startedAt = t.startedAt AND c.pbxCallId > t.pbxCallId)) FROM calls AS t WHERE t.pbxCallId = ?", { it.bindText(1, pbxCallId) }, ::firstInt)
  }

  public override suspend fun cache(key: String): CacheRow? = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM cache WHERE `key` = ?", { it.bindText(1, key) }, ::cacheRows).firstOrNull()
  }

  public override suspend fun putCache(row: CacheRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCacheRow.insert(_connection, row)
  }

  public override suspend fun recording(id: String): RecordingRow? = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM recordings WHERE id = ?", { it.bindText(1, id) }, ::recordingRows).firstOrNull()
  }

  public override suspend fun putRecording(row: RecordingRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingRow.insert(_connection, row)
  }

  public override suspend fun pending(): List<OutboxRow> = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM outbox WHERE state IN ('queued', 'running') ORDER BY rowid", {}, ::outboxRows)
  }

  public override suspend fun operation(operationId: String): OutboxRow? = performSuspending(__db, true, false) { _connection ->
    query(_connection, "SELECT * FROM outbox WHERE operationId = ?", { it.bindText(1, operationId) }, ::outboxRows).firstOrNull()
  }

  public override suspend fun putOutbox(row: OutboxRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxRow.insert(_connection, row)
  }

  /**
   * Prepares [sql], binds its parameters, reads the rows and always closes the statement.
   */
  private fun <R> query(connection: SQLiteConnection, sql: String, bind: (SQLiteStatement) -> Unit, read: (SQLiteStatement) -> R): R {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      bind(_stmt)
      return read(_stmt)
    } finally {
      _stmt.close()
    }
  }

  // The readers look the columns up by name, so a query may select them in any order.
  private fun contactRows(_stmt: SQLiteStatement): List<ContactRow> {
    val _id = getColumnIndexOrThrow(_stmt, "id")
    val _sourceSystem = getColumnIndexOrThrow(_stmt, "sourceSystem")
    val _sourceId = getColumnIndexOrThrow(_stmt, "sourceId")
    val _e164 = getColumnIndexOrThrow(_stmt, "e164")
    val _name = getColumnIndexOrThrow(_stmt, "name")
    val _notes = getColumnIndexOrThrow(_stmt, "notes")
    val _durableReceipt = getColumnIndexOrThrow(_stmt, "durableReceipt")
    val _accountId = getColumnIndexOrThrow(_stmt, "accountId")
    val _customerId = getColumnIndexOrThrow(_stmt, "customerId")
    val _crmAccepted = getColumnIndexOrThrow(_stmt, "crmAccepted")
    val _revision = getColumnIndexOrThrow(_stmt, "revision")
    val _result: MutableList<ContactRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ContactRow(_stmt.getText(_id), _stmt.getText(_sourceSystem), _stmt.getText(_sourceId), _stmt.getText(_e164), _stmt.getText(_name), _stmt.getText(_notes), textOrNull(_stmt, _durableReceipt), textOrNull(_stmt, _accountId), textOrNull(_stmt, _customerId), _stmt.getBoolean(_crmAccepted), _stmt.getLong(_revision)))
    }
    return _result
  }

  private fun callRows(_stmt: SQLiteStatement): List<CallRow> {
    val _pbxCallId = getColumnIndexOrThrow(_stmt, "pbxCallId")
    val _sourceSystem = getColumnIndexOrThrow(_stmt, "sourceSystem")
    val _sourceId = getColumnIndexOrThrow(_stmt, "sourceId")
    val _e164 = getColumnIndexOrThrow(_stmt, "e164")
    val _direction = getColumnIndexOrThrow(_stmt, "direction")
    val _resultColumn = getColumnIndexOrThrow(_stmt, "result")
    val _startedAt = getColumnIndexOrThrow(_stmt, "startedAt")
    val _endedAt = getColumnIndexOrThrow(_stmt, "endedAt")
    val _revision = getColumnIndexOrThrow(_stmt, "revision")
    val _result: MutableList<CallRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(CallRow(_stmt.getText(_pbxCallId), _stmt.getText(_sourceSystem), _stmt.getText(_sourceId), _stmt.getText(_e164), _stmt.getText(_direction), _stmt.getText(_resultColumn), _stmt.getLong(_startedAt), if (_stmt.isNull(_endedAt)) null else _stmt.getLong(_endedAt), _stmt.getLong(_revision)))
    }
    return _result
  }

  private fun recordingRows(_stmt: SQLiteStatement): List<RecordingRow> {
    val _id = getColumnIndexOrThrow(_stmt, "id")
    val _callId = getColumnIndexOrThrow(_stmt, "callId")
    val _fileName = getColumnIndexOrThrow(_stmt, "fileName")
    val _sha256 = getColumnIndexOrThrow(_stmt, "sha256")
    val _bytes = getColumnIndexOrThrow(_stmt, "bytes")
    val _state = getColumnIndexOrThrow(_stmt, "state")
    val _bothVoicesVerified = getColumnIndexOrThrow(_stmt, "bothVoicesVerified")
    val _recordingConsent = getColumnIndexOrThrow(_stmt, "recordingConsent")
    val _uploadConsent = getColumnIndexOrThrow(_stmt, "uploadConsent")
    val _result: MutableList<RecordingRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(RecordingRow(_stmt.getText(_id), _stmt.getText(_callId), _stmt.getText(_fileName), textOrNull(_stmt, _sha256), _stmt.getLong(_bytes), _stmt.getText(_state), _stmt.getBoolean(_bothVoicesVerified), _stmt.getBoolean(_recordingConsent), _stmt.getBoolean(_uploadConsent)))
    }
    return _result
  }

  private fun outboxRows(_stmt: SQLiteStatement): List<OutboxRow> {
    val _operationId = getColumnIndexOrThrow(_stmt, "operationId")
    val _kind = getColumnIndexOrThrow(_stmt, "kind")
    val _entityId = getColumnIndexOrThrow(_stmt, "entityId")
    val _payload = getColumnIndexOrThrow(_stmt, "payload")
    val _baseRevision = getColumnIndexOrThrow(_stmt, "baseRevision")
    val _state = getColumnIndexOrThrow(_stmt, "state")
    val _serverRecordingId = getColumnIndexOrThrow(_stmt, "serverRecordingId")
    val _offset = getColumnIndexOrThrow(_stmt, "offset")
    val _failureCode = getColumnIndexOrThrow(_stmt, "failureCode")
    val _result: MutableList<OutboxRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(OutboxRow(_stmt.getText(_operationId), _stmt.getText(_kind), _stmt.getText(_entityId), _stmt.getText(_payload), _stmt.getLong(_baseRevision), _stmt.getText(_state), textOrNull(_stmt, _serverRecordingId), _stmt.getLong(_offset), textOrNull(_stmt, _failureCode)))
    }
    return _result
  }

  private fun cacheRows(_stmt: SQLiteStatement): List<CacheRow> {
    val _key = getColumnIndexOrThrow(_stmt, "key")
    val _value = getColumnIndexOrThrow(_stmt, "value")
    val _updatedAt = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<CacheRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(CacheRow(_stmt.getText(_key), _stmt.getText(_value), _stmt.getLong(_updatedAt)))
    }
    return _result
  }

  // A count query always yields one row; the offset query yields none for an unknown call.
  private fun firstInt(_stmt: SQLiteStatement): Int? = if (_stmt.step()) _stmt.getLong(0).toInt() else null

  private fun textOrNull(_stmt: SQLiteStatement, index: Int): String? = if (_stmt.isNull(index)) null else _stmt.getText(index)

  public companion object {
    private fun bindNullable(statement: SQLiteStatement, index: Int, value: String?) {
      if (value == null) statement.bindNull(index) else statement.bindText(index, value)
    }

    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
