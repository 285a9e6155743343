/*
 * Implements the dialer's Room database over five tables: contacts, calls, recordings, outbox and
 * cache. Room gets its schema steps from createOpenDelegate: createAllTables builds the tables and
 * records the identity hash, onValidateSchema compares each live table with the expected shape,
 * and onOpen starts the invalidation tracker. The same five table names appear in the CREATE and
 * DROP statements, the validation blocks, the invalidation tracker and clearAllTables, so adding
 * or renaming a table means changing every one of these places. The single DaoDialer instance is
 * built lazily on first use and then shared.
 */
package com.cyrodex.dialer.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length")
public class DialerDatabase_Impl : DialerDatabase() {
  /**
   * Built on the first dao() call and reused afterwards. Kotlin's default lazy is synchronized, so
   * concurrent first calls still yield one DialerDao_Impl bound to this database.
   */
  private val _dialerDao: Lazy<DialerDao> = lazy {
    DialerDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1 plus two identity hashes. The first hash is the same literal written into
    // room_master_table by createAllTables, so the two must stay identical for Room to accept an
    // existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "3c1bd516e0576359e1a163e7929a4623", "228c3db43f0d9acc0062c0247804b2e9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only durableReceipt, accountId and customerId may be NULL; every other contacts column
        // is NOT NULL, so inserts must supply values for all of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `sourceSystem` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `e164` TEXT NOT NULL, `name` TEXT NOT NULL, `notes` TEXT NOT NULL, `durableReceipt` TEXT, `accountId` TEXT, `customerId` TEXT, `crmAccepted` INTEGER NOT NULL, `revision` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The unique index allows at most one contacts row per (sourceSystem, sourceId) pair, even
        // when the id differs; a second row with the same pair violates the constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contacts_sourceSystem_sourceId` ON `contacts` (`sourceSystem`, `sourceId`)")
        // Calls are keyed by pbxCallId alone. Unlike contacts, there is no index or uniqueness
        // rule on (sourceSystem, sourceId) here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`pbxCallId` TEXT NOT NULL, `sourceSystem` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `e164` TEXT NOT NULL, `direction` TEXT NOT NULL, `result` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `revision` INTEGER NOT NULL, PRIMARY KEY(`pbxCallId`))")
        // callId is a plain TEXT column with no declared foreign key, so the database itself does
        // not tie recordings to rows in calls or remove them together.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `callId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `sha256` TEXT, `bytes` INTEGER NOT NULL, `state` TEXT NOT NULL, `bothVoicesVerified` INTEGER NOT NULL, `recordingConsent` INTEGER NOT NULL, `uploadConsent` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Outbox rows are keyed by operationId; serverRecordingId and failureCode are the only
        // columns that may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`operationId` TEXT NOT NULL, `kind` TEXT NOT NULL, `entityId` TEXT NOT NULL, `payload` TEXT NOT NULL, `baseRevision` INTEGER NOT NULL, `state` TEXT NOT NULL, `serverRecordingId` TEXT, `offset` INTEGER NOT NULL, `failureCode` TEXT, PRIMARY KEY(`operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // room_master_table stores the identity hash that Room compares on later opens to detect a
        // schema change.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps exactly one hash row, even if this runs on a
        // file that already has one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c1bd516e0576359e1a163e7929a4623')")
      }

      // Drops only the five entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `calls`")
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `cache`")
      }

      // No extra work is done after the tables are created.
      public override fun onCreate(connection: SQLiteConnection): Unit = Unit

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection, so observers of the five tables receive
        // notifications once the database is open.
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before any migration runs, so the migration steps
      // work on tables without those triggers attached.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection): Unit = Unit

      // Checks the tables in a fixed order (contacts, calls, recordings, outbox, cache) and
      // returns at the first mismatch, so the failure message names only that one table even when
      // several differ.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, notNull, primary key position, default value and
        // origin. Position 1 marks the single primary-key column, and 0 means the column is not
        // part of the key.
        _columnsContacts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("sourceSystem", TableInfo.Column("sourceSystem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("e164", TableInfo.Column("e164", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here, matching the nullable durableReceipt column in the CREATE
        // statement.
        _columnsContacts.put("durableReceipt", TableInfo.Column("durableReceipt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("accountId", TableInfo.Column("accountId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("customerId", TableInfo.Column("customerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("crmAccepted", TableInfo.Column("crmAccepted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects the unique two-column index in ascending order. It must match the index created
        // in createAllTables, or validation fails.
        _indicesContacts.add(TableInfo.Index("index_contacts_sourceSystem_sourceId", true, listOf("sourceSystem", "sourceId"), listOf("ASC", "ASC")))
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts)
        // Reads the table's current columns, foreign keys and indices from the open database file.
        val _existingContacts: TableInfo = read(connection, "contacts")
        // A differing type, nullability or primary key position in any column makes the two
        // TableInfo values unequal.
        if (!_infoContacts.equals(_existingContacts)) {
          // The message names the table and its row class, then prints the expected and found
          // schemas together to make the difference visible.
          return RoomOpenDelegate.ValidationResult(false, "contacts(com.cyrodex.dialer.data.ContactRow).\n" +
                  " Expected:\n" + _infoContacts + "\n" +
                  " Found:\n" + _existingContacts)
        }
        val _columnsCalls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCalls.put("pbxCallId", TableInfo.Column("pbxCallId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("sourceSystem", TableInfo.Column("sourceSystem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("e164", TableInfo.Column("e164", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        // Calls expects no foreign keys and no indices, matching its CREATE statement.
        val _infoCalls: TableInfo = TableInfo("calls", _columnsCalls, _foreignKeysCalls, _indicesCalls)
        val _existingCalls: TableInfo = read(connection, "calls")
        if (!_infoCalls.equals(_existingCalls)) {
          return RoomOpenDelegate.ValidationResult(false, "calls(com.cyrodex.dialer.data.CallRow).\n" +
                  " Expected:\n" + _infoCalls + "\n" +
                  " Found:\n" + _existingCalls)
        }
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("callId", TableInfo.Column("callId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sha256", TableInfo.Column("sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("bothVoicesVerified", TableInfo.Column("bothVoicesVerified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("recordingConsent", TableInfo.Column("recordingConsent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("uploadConsent", TableInfo.Column("uploadConsent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        // Recordings also expects no foreign keys, which agrees with callId being declared without
        // a reference.
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, "recordings(com.cyrodex.dialer.data.RecordingRow).\n" +
                  " Expected:\n" + _infoRecordings + "\n" +
                  " Found:\n" + _existingRecordings)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("operationId", TableInfo.Column("operationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("baseRevision", TableInfo.Column("baseRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("serverRecordingId", TableInfo.Column("serverRecordingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("offset", TableInfo.Column("offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("failureCode", TableInfo.Column("failureCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expected outbox shape. The offset column must stay INTEGER NOT NULL to match the CREATE
        // statement.
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, "outbox(com.cyrodex.dialer.data.OutboxRow).\n" +
                  " Expected:\n" + _infoOutbox + "\n" +
                  " Found:\n" + _existingOutbox)
        }
        val _columnsCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCache.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCache: MutableSet<TableInfo.Index> = mutableSetOf()
        // Cache is keyed by key, with value and updatedAt both required.
        val _infoCache: TableInfo = TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache)
        val _existingCache: TableInfo = read(connection, "cache")
        if (!_infoCache.equals(_existingCache)) {
          return RoomOpenDelegate.ValidationResult(false, "cache(com.cyrodex.dialer.data.CacheRow).\n" +
                  " Expected:\n" + _infoCache + "\n" +
                  " Found:\n" + _existingCache)
        }
        // Reached only when all five tables matched their expected shape.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks all five tables directly. The shadow-table and view maps stay empty because this schema
   * declares no FTS tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts", "calls", "recordings", "outbox", "cache")
  }

  public override fun clearAllTables() {
    // The false argument means the clear runs without foreign-key handling, which matches a schema
    // that declares no foreign keys. It empties all five tables but keeps their structure.
    super.performClear(false, "contacts", "calls", "recordings", "outbox", "cache")
  }

  /**
   * Maps DialerDao to the converter classes that DialerDao_Impl reports as required, so Room can
   * check that they are supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DialerDao::class, DialerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations are registered for this schema.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created DAO.
   */
  public override fun dao(): DialerDao = _dialerDao.value
}
