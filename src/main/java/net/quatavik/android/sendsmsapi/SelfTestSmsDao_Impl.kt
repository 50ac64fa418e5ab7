/*
 * Converts rows of the SelfTestSms table to SelfTestSms objects and back using Room's statement
 * API. Two adapters, built once in init, bind an entity's six fields to prepared INSERT and UPDATE
 * statements. Each query reads its rows column by column into new SelfTestSms objects. The boolean
 * enabled is stored as the integer 1 or 0 and read back as true for any non-zero value. ping_host
 * is the only column that may hold NULL. Column positions are looked up by name on each query, so
 * the column order of SELECT * does not matter.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every method runs on the calling thread through performBlocking. Reads open a read-only
 * connection, and writes run inside a transaction.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SelfTestSmsDao_Impl(
  __db: RoomDatabase,
) : SelfTestSmsDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insert; the column list in its query text and the bind
   * positions below must stay in the same order.
   */
  private val __insertAdapterOfSelfTestSms: EntityInsertAdapter<SelfTestSms>

  private val __updateAdapterOfSelfTestSms: EntityDeleteOrUpdateAdapter<SelfTestSms>
  init {
    this.__db = __db
    this.__insertAdapterOfSelfTestSms = object : EntityInsertAdapter<SelfTestSms>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a fresh row id: an entity with id 0
      // gets the next rowid, while one with id 5 is stored as 5. OR ABORT makes the statement
      // fail, rather than replace the row, when that id already exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `SelfTestSms` (`id`,`description`,`number`,`cron`,`enabled`,`ping_host`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SelfTestSms) {
        // Positions 1 to 6 follow the column list of the INSERT text, so reordering one side
        // without the other writes fields into the wrong columns.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.description)
        statement.bindText(3, entity.number)
        statement.bindText(4, entity.cron)
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpPingHost: String? = entity.pingHost
        // pingHost is the only nullable field, so it alone needs a bindNull branch.
        if (_tmpPingHost == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPingHost)
        }
      }
    }
    this.__updateAdapterOfSelfTestSms = object : EntityDeleteOrUpdateAdapter<SelfTestSms>() {
      // The WHERE clause finds the row by id, and the SET clause rewrites id with the same value;
      // when no row has that id, the statement changes nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `SelfTestSms` SET `id` = ?,`description` = ?,`number` = ?,`cron` = ?,`enabled` = ?,`ping_host` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SelfTestSms) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.description)
        statement.bindText(3, entity.number)
        statement.bindText(4, entity.cron)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpPingHost: String? = entity.pingHost
        if (_tmpPingHost == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPingHost)
        }
        // Parameter 7 is the WHERE id, so entity.id is bound twice: once to SET and once to pick
        // the row.
        statement.bindLong(7, entity.id)
      }
    }
  }

  /**
   * Returns the row id that the database assigned, which differs from selfTestSms.id when that id
   * was 0.
   */
  public override fun insertItem(selfTestSms: SelfTestSms): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSelfTestSms.insertAndReturnId(_connection, selfTestSms)
  }

  /**
   * Matches by selfTestSms.id, so an entity whose id has no row updates nothing.
   */
  public override fun update(selfTestSms: SelfTestSms): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfSelfTestSms.handle(_connection, selfTestSms)
  }

  public override fun getAll(): List<SelfTestSms> {
    // ORDER BY id gives a stable order, and an empty table yields an empty list rather than null.
    val _sql: String = "SELECT * FROM SelfTestSms ORDER BY id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Looking indexes up by name means a missing column throws here instead of reading the
        // wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfCron: Int = getColumnIndexOrThrow(_stmt, "cron")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPingHost: Int = getColumnIndexOrThrow(_stmt, "ping_host")
        val _result: MutableList<SelfTestSms> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: SelfTestSms
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpCron: String
          _tmpCron = _stmt.getText(_columnIndexOfCron)
          val _tmpEnabled: Boolean
          val _tmp: Int
          // Any non-zero value reads as enabled, so a stored 2 also maps to true.
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPingHost: String?
          if (_stmt.isNull(_columnIndexOfPingHost)) {
            _tmpPingHost = null
          } else {
            _tmpPingHost = _stmt.getText(_columnIndexOfPingHost)
          }
          _item = SelfTestSms(_tmpId,_tmpDescription,_tmpNumber,_tmpCron,_tmpEnabled,_tmpPingHost)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override fun getEnabled(): List<SelfTestSms> {
    // There is no ORDER BY here, unlike getAll, and only rows that store exactly 1 match, although
    // the reads below would treat any non-zero value as true.
    val _sql: String = "SELECT * FROM SelfTestSms WHERE enabled = 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfCron: Int = getColumnIndexOrThrow(_stmt, "cron")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPingHost: Int = getColumnIndexOrThrow(_stmt, "ping_host")
        val _result: MutableList<SelfTestSms> = mutableListOf()
        while (_stmt.step()) {
          val _item: SelfTestSms
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpCron: String
          _tmpCron = _stmt.getText(_columnIndexOfCron)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPingHost: String?
          if (_stmt.isNull(_columnIndexOfPingHost)) {
            _tmpPingHost = null
          } else {
            _tmpPingHost = _stmt.getText(_columnIndexOfPingHost)
          }
          _item = SelfTestSms(_tmpId,_tmpDescription,_tmpNumber,_tmpCron,_tmpEnabled,_tmpPingHost)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFromId(id: Long): SelfTestSms? {
    val _sql: String = "SELECT * FROM SelfTestSms WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the single placeholder, at position 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfCron: Int = getColumnIndexOrThrow(_stmt, "cron")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPingHost: Int = getColumnIndexOrThrow(_stmt, "ping_host")
        val _result: SelfTestSms?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpCron: String
          _tmpCron = _stmt.getText(_columnIndexOfCron)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPingHost: String?
          if (_stmt.isNull(_columnIndexOfPingHost)) {
            _tmpPingHost = null
          } else {
            _tmpPingHost = _stmt.getText(_columnIndexOfPingHost)
          }
          _result = SelfTestSms(_tmpId,_tmpDescription,_tmpNumber,_tmpCron,_tmpEnabled,_tmpPingHost)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM SelfTestSms WHERE id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // One step runs the DELETE, and an id with no row simply deletes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every field maps directly to an SQLite integer or text
     * value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
