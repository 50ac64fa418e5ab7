/*
 * Stores and reads outgoing SMS rows in the SmsOut table of a Room database, turning each row into
 * an SmsOut object and back. Every method runs its SQL through performBlocking on __db. Reads use
 * a read-only connection with no transaction, while the insert and every UPDATE or DELETE run
 * inside a write transaction. All Date values pass through the one DataBaseConverter held in
 * __dataBaseConverter, both when binding parameters and when building SmsOut objects. Rows move
 * through the status column: getSmsToSend picks WAITING rows, abortWaiting turns them into
 * ABORTED, and the retry methods send ERR:, EXCEPTION or ABORTED rows back to WAITING while adding
 * one to retry_count.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.room.util.getTotalChangedRows
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.appendPlaceholders
import androidx.sqlite.SQLiteStatement
import java.util.Date
import kotlin.reflect.KClass

/**
 * Implements SmsOutDao on the RoomDatabase it is given. Its only state is the converter and the
 * insert adapter built below, and no method changes either after construction.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class SmsOutDao_Impl(
  private val __db: RoomDatabase,
) : SmsOutDao {
  /**
   * Shared by every bind and every read in this class. A Date goes in as a nullable Long and a
   * nullable Long comes out as a nullable Date. Whenever the converter gives null, the code binds
   * SQL NULL.
   */
  private val __dataBaseConverter: DataBaseConverter = DataBaseConverter()

  /**
   * Builds the INSERT statement for insertItem and binds one SmsOut into it. The bind indexes 1 to
   * 11 must follow the column list in createQuery exactly.
   */
  private val __insertAdapterOfSmsOut: EntityInsertAdapter<SmsOut> = object : EntityInsertAdapter<SmsOut>() {
    // nullif(?, 0) sends an id of 0 as NULL so that the database picks the key, while any other id
    // is inserted as given. OR ABORT makes a clash on a unique or key column raise an error
    // instead of replacing the existing row.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `SmsOut` (`id`,`ext_id`,`number`,`msg`,`dte_lim`,`dte_cre`,`dte_mod`,`gsm_id`,`priority`,`status`,`retry_count`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SmsOut) {
      // The raw id is bound even when it is 0; nullif in the SQL is what turns 0 into NULL.
      statement.bindLong(1, entity.id)
      // ext_id is optional, so a null becomes SQL NULL. Such rows can never be found by
      // getFromExtId, because NULL = ? is never true.
      val _tmpExtId: String? = entity.extId
      if (_tmpExtId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpExtId)
      }
      statement.bindText(3, entity.number)
      statement.bindText(4, entity.msg)
      val _tmpDteLim: Date? = entity.dteLim
      // A null dte_lim is stored as NULL, and retryFailedSms reads NULL as "no limit".
      val _tmp: Long? = __dataBaseConverter.dateToTimestamp(_tmpDteLim)
      if (_tmp == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmp)
      }
      // dteCre is bound without its own null check. Every read below fails on a NULL dte_cre, so
      // this value must convert to a non-null Long for the row to be readable later.
      val _tmp_1: Long? = __dataBaseConverter.dateToTimestamp(entity.dteCre)
      if (_tmp_1 == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmp_1)
      }
      val _tmpDteMod: Date? = entity.dteMod
      val _tmp_2: Long? = __dataBaseConverter.dateToTimestamp(_tmpDteMod)
      if (_tmp_2 == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmp_2)
      }
      // The Int fields are widened to Long for binding. Reads narrow them back with toInt.
      statement.bindLong(8, entity.gsmId.toLong())
      statement.bindLong(9, entity.priority.toLong())
      // status is free text. The queries below compare it with 'WAITING', 'ABORTED' and
      // 'EXCEPTION', and with anything starting 'ERR:'.
      statement.bindText(10, entity.status)
      statement.bindLong(11, entity.retryCount.toLong())
    }
  }

  /**
   * Runs in a write transaction and returns the new row id from insertAndReturnId. With id 0 that
   * is the key the database assigned.
   */
  public override fun insertItem(smsOut: SmsOut): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSmsOut.insertAndReturnId(_connection, smsOut)
  }

  /**
   * Returns the next batch of queued messages for one gsm_id.
   */
  public override fun getSmsToSend(gsmid: Int): List<SmsOut> {
    // Only WAITING rows of that gsm_id are returned. They are sorted by ascending priority, so a
    // lower number comes first, and then by id, which keeps insertion order among equal
    // priorities. At most 10 rows come back, so a caller must call again to drain a longer queue.
    val _sql: String = "SELECT * FROM SmsOut WHERE status='WAITING' and gsm_id=? ORDER BY priority,id LIMIT 10"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, gsmid.toLong())
        // Columns are looked up by name once per query, so the column order of SELECT * does not
        // matter. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfExtId: Int = getColumnIndexOrThrow(_stmt, "ext_id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfDteLim: Int = getColumnIndexOrThrow(_stmt, "dte_lim")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfDteMod: Int = getColumnIndexOrThrow(_stmt, "dte_mod")
        val _columnIndexOfGsmId: Int = getColumnIndexOrThrow(_stmt, "gsm_id")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _result: MutableList<SmsOut> = mutableListOf<SmsOut>()
        // step() moves to the next row and returns false when the rows run out. An empty result
        // gives an empty list, not null.
        while (_stmt.step()) {
          val _item: SmsOut
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpExtId: String?
          if (_stmt.isNull(_columnIndexOfExtId)) {
            _tmpExtId = null
          } else {
            _tmpExtId = _stmt.getText(_columnIndexOfExtId)
          }
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpDteLim: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDteLim)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDteLim)
          }
          // A NULL dte_lim becomes a null Date rather than an error.
          _tmpDteLim = __dataBaseConverter.fromTimestamp(_tmp)
          val _tmpDteCre: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDteCre)
          }
          val _tmp_2: Date? = __dataBaseConverter.fromTimestamp(_tmp_1)
          // dte_cre is required. error() throws IllegalStateException, which ends the whole call,
          // and no partial list is returned.
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_2
          }
          val _tmpDteMod: Date?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDteMod)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDteMod)
          }
          _tmpDteMod = __dataBaseConverter.fromTimestamp(_tmp_3)
          val _tmpGsmId: Int
          // toInt keeps only the low 32 bits of the stored value, so a number outside the Int
          // range comes back changed.
          _tmpGsmId = _stmt.getLong(_columnIndexOfGsmId).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          // The SmsOut constructor is called by position, so this argument order must match the
          // class's parameter order.
          _item = SmsOut(_tmpId,_tmpExtId,_tmpNumber,_tmpMsg,_tmpDteLim,_tmpDteCre,_tmpDteMod,_tmpGsmId,_tmpPriority,_tmpStatus,_tmpRetryCount)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a bind or a row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by id and returns null when no row has that id.
   */
  public override fun getFromId(id: Long): SmsOut? {
    val _sql: String = "SELECT * FROM SmsOut WHERE id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfExtId: Int = getColumnIndexOrThrow(_stmt, "ext_id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfDteLim: Int = getColumnIndexOrThrow(_stmt, "dte_lim")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfDteMod: Int = getColumnIndexOrThrow(_stmt, "dte_mod")
        val _columnIndexOfGsmId: Int = getColumnIndexOrThrow(_stmt, "gsm_id")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _result: SmsOut?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpExtId: String?
          if (_stmt.isNull(_columnIndexOfExtId)) {
            _tmpExtId = null
          } else {
            _tmpExtId = _stmt.getText(_columnIndexOfExtId)
          }
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpDteLim: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDteLim)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDteLim)
          }
          _tmpDteLim = __dataBaseConverter.fromTimestamp(_tmp)
          val _tmpDteCre: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDteCre)
          }
          val _tmp_2: Date? = __dataBaseConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_2
          }
          val _tmpDteMod: Date?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDteMod)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDteMod)
          }
          _tmpDteMod = __dataBaseConverter.fromTimestamp(_tmp_3)
          val _tmpGsmId: Int
          _tmpGsmId = _stmt.getLong(_columnIndexOfGsmId).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          _result = SmsOut(_tmpId,_tmpExtId,_tmpNumber,_tmpMsg,_tmpDteLim,_tmpDteCre,_tmpDteMod,_tmpGsmId,_tmpPriority,_tmpStatus,_tmpRetryCount)
        } else {
          // No matching row gives null, not an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose ext_id equals the given text, oldest id first. The list is empty when
   * nothing matches.
   */
  public override fun getFromExtId(extId: String): List<SmsOut> {
    val _sql: String = "SELECT * FROM SmsOut WHERE ext_id=? ORDER BY id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, extId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfExtId: Int = getColumnIndexOrThrow(_stmt, "ext_id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfDteLim: Int = getColumnIndexOrThrow(_stmt, "dte_lim")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfDteMod: Int = getColumnIndexOrThrow(_stmt, "dte_mod")
        val _columnIndexOfGsmId: Int = getColumnIndexOrThrow(_stmt, "gsm_id")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _result: MutableList<SmsOut> = mutableListOf<SmsOut>()
        while (_stmt.step()) {
          val _item: SmsOut
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpExtId: String?
          if (_stmt.isNull(_columnIndexOfExtId)) {
            _tmpExtId = null
          } else {
            _tmpExtId = _stmt.getText(_columnIndexOfExtId)
          }
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpDteLim: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDteLim)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDteLim)
          }
          _tmpDteLim = __dataBaseConverter.fromTimestamp(_tmp)
          val _tmpDteCre: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDteCre)
          }
          val _tmp_2: Date? = __dataBaseConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_2
          }
          val _tmpDteMod: Date?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDteMod)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDteMod)
          }
          _tmpDteMod = __dataBaseConverter.fromTimestamp(_tmp_3)
          val _tmpGsmId: Int
          _tmpGsmId = _stmt.getLong(_columnIndexOfGsmId).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          _item = SmsOut(_tmpId,_tmpExtId,_tmpNumber,_tmpMsg,_tmpDteLim,_tmpDteCre,_tmpDteMod,_tmpGsmId,_tmpPriority,_tmpStatus,_tmpRetryCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the WAITING rows of one gsm_id, with no 10-row limit, unlike getSmsToSend.
   */
  public override fun getNbWaitingSms(gsmid: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM SmsOut WHERE status = 'WAITING' AND gsm_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, gsmid.toLong())
        val _result: Int
        // COUNT(*) always yields one row, so the else branch that returns 0 is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the rows created in a time window, optionally for one gsm_id only.
   */
  public override fun getSms(
    dtefrom: Date,
    dteto: Date,
    gsmid: Int?,
  ): List<SmsOut> {
    // The window is half-open: dte_cre >= dtefrom and dte_cre < dteto. A row created exactly at
    // dteto is left out. The same gsmid is bound to two placeholders. When it is null, "? IS NULL"
    // is true and every gsm_id matches; otherwise only gsm_id = gsmid matches.
    val _sql: String = "SELECT * FROM SmsOut WHERE dte_cre >= ? and dte_cre < ? and (? IS NULL OR gsm_id=?) ORDER BY id"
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
        // Indexes 3 and 4 both receive gsmid, once for the IS NULL test and once for the equality.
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
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfExtId: Int = getColumnIndexOrThrow(_stmt, "ext_id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfDteLim: Int = getColumnIndexOrThrow(_stmt, "dte_lim")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfDteMod: Int = getColumnIndexOrThrow(_stmt, "dte_mod")
        val _columnIndexOfGsmId: Int = getColumnIndexOrThrow(_stmt, "gsm_id")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retry_count")
        val _result: MutableList<SmsOut> = mutableListOf<SmsOut>()
        while (_stmt.step()) {
          val _item: SmsOut
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpExtId: String?
          if (_stmt.isNull(_columnIndexOfExtId)) {
            _tmpExtId = null
          } else {
            _tmpExtId = _stmt.getText(_columnIndexOfExtId)
          }
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpDteLim: Date?
          val _tmpDteLim_1: Long?
          if (_stmt.isNull(_columnIndexOfDteLim)) {
            _tmpDteLim_1 = null
          } else {
            _tmpDteLim_1 = _stmt.getLong(_columnIndexOfDteLim)
          }
          _tmpDteLim = __dataBaseConverter.fromTimestamp(_tmpDteLim_1)
          val _tmpDteCre: Date
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfDteCre)
          }
          val _tmp_3: Date? = __dataBaseConverter.fromTimestamp(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_3
          }
          val _tmpDteMod: Date?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfDteMod)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfDteMod)
          }
          _tmpDteMod = __dataBaseConverter.fromTimestamp(_tmp_4)
          val _tmpGsmId: Int
          _tmpGsmId = _stmt.getLong(_columnIndexOfGsmId).toInt()
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          _item = SmsOut(_tmpId,_tmpExtId,_tmpNumber,_tmpMsg,_tmpDteLim,_tmpDteCre,_tmpDteMod,_tmpGsmId,_tmpPriority,_tmpStatus,_tmpRetryCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets any status text on one row and stamps dte_mod with now. An unknown id changes nothing and
   * raises no error.
   */
  public override fun updateStatus(
    id: Long,
    newStatus: String,
    now: Date,
  ) {
    val _sql: String = "UPDATE SmsOut SET status = ?, dte_mod = ? WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newStatus)
        _argIndex = 2
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // One step() runs the UPDATE. It returns no row count, unlike the retry methods.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every WAITING row of one gsm_id to ABORTED and stamps dte_mod. retryFailedByIdRange and
   * retryFailedByIds can queue these rows again, but retryFailedSms cannot.
   */
  public override fun abortWaiting(gsmid: Int, now: Date) {
    val _sql: String = "UPDATE SmsOut SET status = 'ABORTED', dte_mod = ? WHERE status = 'WAITING' and gsm_id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, gsmid.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rows with dte_cre strictly before dte, whatever their status. A row created exactly at
   * dte is kept.
   */
  public override fun deleteOldRows(dte: Date) {
    val _sql: String = "DELETE FROM SmsOut WHERE dte_cre < ?"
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
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-queues failed rows automatically within a dte_mod window and returns how many rows changed.
   */
  public override fun retryFailedSms(
    maxRetry: Int,
    olderThan: Date,
    notOlderThan: Date,
    now: Date,
  ): Int {
    // Matches rows whose status starts with 'ERR:' or equals 'EXCEPTION'. SQLite's default LIKE
    // ignores ASCII case, so 'err:' also matches. retry_count must be below maxRetry: with
    // maxRetry 3, a row at 2 is raised to 3 and is skipped next time. dte_mod must lie strictly
    // between notOlderThan and olderThan; with bounds 100 and 200, a value of 150 matches but 200
    // does not. A NULL dte_mod never matches.
    val _sql: String = "UPDATE SmsOut SET status = 'WAITING', retry_count = retry_count + 1, dte_mod = ? WHERE (status LIKE 'ERR:%' OR status = 'EXCEPTION') AND retry_count < ? AND dte_mod < ? AND dte_mod > ? AND (dte_lim IS NULL OR dte_lim > ?)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now fills two placeholders: index 1 sets the new dte_mod, and index 5 makes sure
        // dte_lim, when present, is still after now.
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, maxRetry.toLong())
        _argIndex = 3
        val _tmp_1: Long? = __dataBaseConverter.dateToTimestamp(olderThan)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_1)
        }
        _argIndex = 4
        val _tmp_2: Long? = __dataBaseConverter.dateToTimestamp(notOlderThan)
        if (_tmp_2 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_2)
        }
        _argIndex = 5
        val _tmp_3: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp_3 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_3)
        }
        // A single step() applies the UPDATE. getTotalChangedRows then reports the rows it
        // changed, and that count is returned.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-queues failed or aborted rows whose id lies in an inclusive range. It has no retry_count
   * cap and no date check.
   */
  public override fun retryFailedByIdRange(
    fromId: Long,
    toId: Long,
    gsmid: Int?,
    now: Date,
  ): Int {
    // Both ends are inclusive, so fromId 5 and toId 7 cover ids 5, 6 and 7. A fromId above toId
    // matches nothing. ABORTED rows count here too, unlike in retryFailedSms.
    val _sql: String = "UPDATE SmsOut SET status = 'WAITING', retry_count = retry_count + 1, dte_mod = ? WHERE (status LIKE 'ERR:%' OR status = 'EXCEPTION' OR status = 'ABORTED') AND id >= ? AND id <= ? AND (? IS NULL OR gsm_id = ?)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, toId)
        _argIndex = 4
        // Indexes 4 and 5 both carry gsmid. A null gsmid removes the gsm_id filter.
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _argIndex = 5
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same re-queue as the range version, but for an explicit list of ids. The SQL text is built per
   * call because the number of placeholders depends on ids.size.
   */
  public override fun retryFailedByIds(
    ids: List<Long>,
    gsmid: Int?,
    now: Date,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE SmsOut SET status = 'WAITING', retry_count = retry_count + 1, dte_mod = ? WHERE (status LIKE 'ERR:%' OR status = 'EXCEPTION' OR status = 'ABORTED') AND id IN (")
    val _inputSize: Int = ids.size
    // Writes one "?" for each id, so the statement's placeholder count is 3 + ids.size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR gsm_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 2
        // The ids fill indexes starting at 2, right after now at index 1.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // The two gsmid placeholders follow the ids. With 3 ids, now is 1, the ids are 2 to 4, and
        // gsmid goes to 5 and 6.
        _argIndex = 2 + _inputSize
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _argIndex = 3 + _inputSize
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-queues failed or aborted rows in an id range and moves them to newGsmId in the same UPDATE.
   */
  public override fun retryFailedByIdRangeAndUpdateGsm(
    fromId: Long,
    toId: Long,
    newGsmId: Int,
    gsmid: Int?,
    now: Date,
  ): Int {
    // The WHERE clause sees each row's values from before the update. So the optional gsmid filter
    // selects by the old gsm_id, while newGsmId is what gets written.
    val _sql: String = "UPDATE SmsOut SET status = 'WAITING', retry_count = retry_count + 1, gsm_id = ?, dte_mod = ? WHERE (status LIKE 'ERR:%' OR status = 'EXCEPTION' OR status = 'ABORTED') AND id >= ? AND id <= ? AND (? IS NULL OR gsm_id = ?)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // newGsmId takes index 1 and now takes index 2. This shifts the range and filter bindings
        // one slot later than in retryFailedByIdRange.
        _stmt.bindLong(_argIndex, newGsmId.toLong())
        _argIndex = 2
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, fromId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, toId)
        _argIndex = 5
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _argIndex = 6
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The id-list form of the update above. It re-queues the listed failed or aborted rows and sets
   * their gsm_id to newGsmId.
   */
  public override fun retryFailedByIdsAndUpdateGsm(
    ids: List<Long>,
    newGsmId: Int,
    gsmid: Int?,
    now: Date,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The placeholder order is newGsmId, now, one per id, then gsmid twice, giving 4 + ids.size in
    // total.
    _stringBuilder.append("UPDATE SmsOut SET status = 'WAITING', retry_count = retry_count + 1, gsm_id = ?, dte_mod = ? WHERE (status LIKE 'ERR:%' OR status = 'EXCEPTION' OR status = 'ABORTED') AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR gsm_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newGsmId.toLong())
        _argIndex = 2
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(now)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 3
        // The ids start at index 3 because newGsmId and now take indexes 1 and 2.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // With 3 ids, they fill indexes 3 to 5 and gsmid goes to 6 and 7.
        _argIndex = 3 + _inputSize
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _argIndex = 4 + _inputSize
        if (gsmid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, gsmid.toLong())
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports an empty list: no converter has to be supplied from outside, because the only one used
   * is the field created by this class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
