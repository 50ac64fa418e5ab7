/*
 * Implements SmsDatabase for Room over four tables, SmsOut, SmsIn, LogEntry and SelfTestSms, and
 * hands out one DAO per table, each built on first use and then reused. When Room opens the file,
 * it takes the delegate from createOpenDelegate. On a new file the delegate creates the tables and
 * indices and stores the identity hash; on later opens it checks each table against the expected
 * columns and indices before use. The invalidation tracker and clearAllTables work on the same
 * four table names, and the converter map tells Room which type converters each DAO needs. No
 * auto-migrations are declared.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SmsDatabase_Impl : SmsDatabase() {
  /**
   * Built on first access and then reused; Kotlin's lazy is synchronized by default, so two
   * threads asking at once still get one instance. Passing this gives the DAO the database it runs
   * its statements on, and the other three DAO fields work the same way.
   */
  private val _smsOutDao: Lazy<SmsOutDao> = lazy {
    SmsOutDao_Impl(this)
  }

  private val _smsInDao: Lazy<SmsInDao> = lazy {
    SmsInDao_Impl(this)
  }

  private val _logEntryDao: Lazy<LogEntryDao> = lazy {
    LogEntryDao_Impl(this)
  }

  private val _selfTestSmsDao: Lazy<SelfTestSmsDao> = lazy {
    SelfTestSmsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Room compares version 4 with the version stored in the file to choose between creating,
    // migrating or just opening. The first hash must match the one written into room_master_table
    // below, or Room treats the schema as changed without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "2aaf205ba4d5e3974139423065e4c2bd", "36a9591cc1242d6a6b60e238ed57b4f9") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // retry_count carries DEFAULT 0, so inserts that leave it out store zero. The validation
        // below declares the same default, and the two must stay equal or opening fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SmsOut` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ext_id` TEXT, `number` TEXT NOT NULL, `msg` TEXT NOT NULL, `dte_lim` INTEGER, `dte_cre` INTEGER NOT NULL, `dte_mod` INTEGER, `gsm_id` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `status` TEXT NOT NULL, `retry_count` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_SmsOut_status` ON `SmsOut` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_SmsOut_dte_cre` ON `SmsOut` (`dte_cre`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SmsIn` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `msg` TEXT NOT NULL, `dte_cre` INTEGER NOT NULL, `gsm_id` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_SmsIn_dte_cre` ON `SmsIn` (`dte_cre`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `LogEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dte_cre` INTEGER NOT NULL, `level` TEXT NOT NULL, `tag` TEXT NOT NULL, `msg` TEXT NOT NULL, `throwable` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_LogEntry_dte_cre` ON `LogEntry` (`dte_cre`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_LogEntry_level` ON `LogEntry` (`level`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `SelfTestSms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `description` TEXT NOT NULL, `number` TEXT NOT NULL, `cron` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `ping_host` TEXT)")
        // Room keeps the schema identity in a single row with id 42; INSERT OR REPLACE overwrites
        // that row instead of adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2aaf205ba4d5e3974139423065e4c2bd')")
      }

      // Only the four entity tables are dropped; SQLite removes their indices with them, and
      // room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `SmsOut`")
        connection.execSQL("DROP TABLE IF EXISTS `SmsIn`")
        connection.execSQL("DROP TABLE IF EXISTS `LogEntry`")
        connection.execSQL("DROP TABLE IF EXISTS `SelfTestSms`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection, so observers of the four tables learn of
      // writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Before any migration runs, clears Room's FTS sync triggers from the connection.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order SmsOut, SmsIn, LogEntry, SelfTestSms. Each expected
      // TableInfo is compared with TableInfo.read of the live table, and the first mismatch
      // returns a failure naming that table with its expected and found shapes, so later tables go
      // unchecked. Room refuses to open the database on failure, so any entity change needs
      // matching updates both here and in createAllTables.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSmsOut: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type affinity, not-null flag, position in the primary key (1
        // for id, 0 for every other column), default value and origin. So ext_id, dte_lim and
        // dte_mod may be null, while number and msg may not.
        _columnsSmsOut.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("ext_id", Column("ext_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("number", Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("msg", Column("msg", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("dte_lim", Column("dte_lim", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("dte_cre", Column("dte_cre", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("dte_mod", Column("dte_mod", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("gsm_id", Column("gsm_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("priority", Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsOut.put("status", Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The "0" default has to match DEFAULT 0 in the CREATE TABLE text.
        _columnsSmsOut.put("retry_count", Column("retry_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmsOut: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsOut: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag (false here), columns and sort orders; the names
        // must equal those used in CREATE INDEX for the table to pass.
        _indicesSmsOut.add(Index("index_SmsOut_status", false, listOf("status"), listOf("ASC")))
        _indicesSmsOut.add(Index("index_SmsOut_dte_cre", false, listOf("dte_cre"), listOf("ASC")))
        val _infoSmsOut: TableInfo = TableInfo("SmsOut", _columnsSmsOut, _foreignKeysSmsOut, _indicesSmsOut)
        val _existingSmsOut: TableInfo = TableInfo.read(connection, "SmsOut")
        // For example, an existing file whose SmsOut lacks retry_count differs here and fails.
        if (!_infoSmsOut.equals(_existingSmsOut)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |SmsOut(net.quatavik.android.sendsmsapi.SmsOut).
              | Expected:
              |""".trimMargin() + _infoSmsOut + """
              |
              | Found:
              |""".trimMargin() + _existingSmsOut)
        }
        // Matches the SmsIn entity: dteCre is stored as dte_cre with index = true, which yields
        // index_SmsIn_dte_cre, and gsm_id is NOT NULL because the Kotlin field is a non-null Int.
        val _columnsSmsIn: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSmsIn.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsIn.put("number", Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsIn.put("msg", Column("msg", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsIn.put("dte_cre", Column("dte_cre", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmsIn.put("gsm_id", Column("gsm_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmsIn: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsIn: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSmsIn.add(Index("index_SmsIn_dte_cre", false, listOf("dte_cre"), listOf("ASC")))
        val _infoSmsIn: TableInfo = TableInfo("SmsIn", _columnsSmsIn, _foreignKeysSmsIn, _indicesSmsIn)
        val _existingSmsIn: TableInfo = TableInfo.read(connection, "SmsIn")
        if (!_infoSmsIn.equals(_existingSmsIn)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |SmsIn(net.quatavik.android.sendsmsapi.SmsIn).
              | Expected:
              |""".trimMargin() + _infoSmsIn + """
              |
              | Found:
              |""".trimMargin() + _existingSmsIn)
        }
        val _columnsLogEntry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLogEntry.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntry.put("dte_cre", Column("dte_cre", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntry.put("level", Column("level", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntry.put("tag", Column("tag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntry.put("msg", Column("msg", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLogEntry.put("throwable", Column("throwable", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLogEntry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLogEntry: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLogEntry.add(Index("index_LogEntry_dte_cre", false, listOf("dte_cre"), listOf("ASC")))
        _indicesLogEntry.add(Index("index_LogEntry_level", false, listOf("level"), listOf("ASC")))
        val _infoLogEntry: TableInfo = TableInfo("LogEntry", _columnsLogEntry, _foreignKeysLogEntry, _indicesLogEntry)
        val _existingLogEntry: TableInfo = TableInfo.read(connection, "LogEntry")
        if (!_infoLogEntry.equals(_existingLogEntry)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |LogEntry(net.quatavik.android.sendsmsapi.LogEntry).
              | Expected:
              |""".trimMargin() + _infoLogEntry + """
              |
              | Found:
              |""".trimMargin() + _existingLogEntry)
        }
        val _columnsSelfTestSms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSelfTestSms.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfTestSms.put("description", Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfTestSms.put("number", Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfTestSms.put("cron", Column("cron", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // enabled is stored as INTEGER, and the expected index set for this table stays empty.
        _columnsSelfTestSms.put("enabled", Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfTestSms.put("ping_host", Column("ping_host", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSelfTestSms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSelfTestSms: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSelfTestSms: TableInfo = TableInfo("SelfTestSms", _columnsSelfTestSms, _foreignKeysSelfTestSms, _indicesSelfTestSms)
        val _existingSelfTestSms: TableInfo = TableInfo.read(connection, "SelfTestSms")
        if (!_infoSelfTestSms.equals(_existingSelfTestSms)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |SelfTestSms(net.quatavik.android.sendsmsapi.SelfTestSms).
              | Expected:
              |""".trimMargin() + _infoSelfTestSms + """
              |
              | Found:
              |""".trimMargin() + _existingSelfTestSms)
        }
        // Reached only when all four tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because no FTS shadow tables or views exist; the tracker watches the four
   * table names that the DAO queries read and write.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this,
        _shadowTablesMap, _viewTables, "SmsOut", "SmsIn", "LogEntry", "SelfTestSms")
  }

  public override fun clearAllTables() {
    // The false flag tells Room that no table has foreign keys, which matches the empty
    // foreign-key sets above; rows are deleted but the tables remain.
    super.performClear(false, "SmsOut", "SmsIn", "LogEntry", "SelfTestSms")
  }

  /**
   * Each DAO interface maps to the converter classes its implementation reports, so Room can match
   * converters to the DAOs that need them. SmsIn's Date field, stored in the INTEGER column
   * dte_cre, is one value that needs conversion.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SmsOutDao::class, SmsOutDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SmsInDao::class, SmsInDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LogEntryDao::class, LogEntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SelfTestSmsDao::class, SelfTestSmsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both this and createAutoMigrations return empty collections, so Room runs no automatic
   * migrations for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the one lazily created DAO, constructing it on the first call.
   */
  public override fun SmsOutDao(): SmsOutDao = _smsOutDao.value

  public override fun SmsInDao(): SmsInDao = _smsInDao.value

  public override fun LogEntryDao(): LogEntryDao = _logEntryDao.value

  public override fun SelfTestSmsDao(): SelfTestSmsDao = _selfTestSmsDao.value
}
