/*
 * Stores and reads received SMS rows (SmsIn) through a RoomDatabase: insertItem adds one row,
 * getSms lists rows in a date window with an optional gsm filter, and deleteOldRows removes rows
 * created before a given date. All three run their SQL through performBlocking on the shared __db.
 * One DataBaseConverter instance turns each Date into a Long timestamp when binding and back into
 * a Date when reading. The insert adapter is built once in init and reused for every insert.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import java.util.Date
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SmsInDao_Impl(
  __db: RoomDatabase,
) : SmsInDao {
  private val __db: RoomDatabase

  private val __dataBaseConverter: DataBaseConverter = DataBaseConverter()

  private val __insertAdapterOfSmsIn: EntityInsertAdapter<SmsIn>
  init {
    this.__db = __db
    this.__insertAdapterOfSmsIn = object : EntityInsertAdapter<SmsIn>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a fresh key for an SmsIn built with
      // id = 0, while id = 12 is stored as 12; any constraint conflict aborts the statement and
      // the insert fails.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `SmsIn` (`id`,`number`,`msg`,`dte_cre`,`gsm_id`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SmsIn) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.msg)
        // A null timestamp from the converter is bound as SQL NULL instead of failing the bind.
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(entity.dteCre)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        statement.bindLong(5, entity.gsmId.toLong())
      }
    }
  }

  /**
   * Runs as a write in a transaction and returns the row id the database assigned to the new row.
   */
  public override fun insertItem(smsIn: SmsIn): Long = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfSmsIn.insertAndReturnId(_connection, smsIn)
  }

  public override fun getSms(
    dtefrom: Date,
    dteto: Date,
    gsmid: Int?,
  ): List<SmsIn> {
    // Both date bounds are inclusive, and rows come newest first. The gsm filter binds gsmid
    // twice, to arguments 3 and 4. Null in both turns the filter off and returns rows for every gsm.
    val _sql: String =
        "SELECT * FROM SmsIn WHERE dte_cre >= ? and dte_cre <= ? and (? IS NULL OR gsm_id=?) ORDER BY dte_cre desc"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(dtefrom)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 2
        val _tmp_1: Long? = __dataBaseConverter.dateToTimestamp(dteto)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_1)
        }
        _argIndex = 3
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _argIndex = 4
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        // Column positions are looked up by name once, before the loop; a missing column throws
        // instead of reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfGsmId: Int = getColumnIndexOrThrow(_stmt, "gsm_id")
        val _result: MutableList<SmsIn> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsIn
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpDteCre: Date
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfDteCre)
          }
          // A NULL dte_cre, or a timestamp the converter maps to null, makes error() throw
          // IllegalStateException, which ends the read with no partial list.
          val _tmp_3: Date? = __dataBaseConverter.fromTimestamp(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_3
          }
          val _tmpGsmId: Int
          // The stored integer is read as Long and narrowed to Int to fit SmsIn.gsmId.
          _tmpGsmId = _stmt.getLong(_columnIndexOfGsmId).toInt()
          _item =
              SmsIn(id = _tmpId,
                  number = _tmpNumber,
                  msg = _tmpMsg,
                  dteCre = _tmpDteCre,
                  gsmId = _tmpGsmId)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or error()
        // throws.
        _stmt.close()
      }
    }
  }

  public override fun deleteOldRows(dte: Date) {
    // The comparison is strict, so a row created exactly at dte is kept and only earlier rows are
    // removed.
    val _sql: String = "DELETE FROM SmsIn WHERE dte_cre < ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(dte)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        // A single step runs the DELETE; the number of removed rows is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
