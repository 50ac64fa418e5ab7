/*
 * Stores and reads LogEntry rows in SQLite through Room. A prebuilt insert adapter binds entity
 * fields to an INSERT. Three paged queries and a count assemble their SQL at run time, with one
 * placeholder per requested level. A delete removes rows older than a cutoff date. Dates pass
 * through one DataBaseConverter instance, which turns a Date into a Long timestamp on write and
 * back on read. Each operation runs inside performSuspending on the shared RoomDatabase, and each
 * prepared statement is closed in a finally block, so a failure while binding or stepping still
 * releases it.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.util.Date
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class LogEntryDao_Impl(
  __db: RoomDatabase,
) : LogEntryDao {
  /**
   * Shared database handle passed to performSuspending by every operation, reads and writes alike.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance serves inserts, reads and deletes, so any Date reaching SQLite or
   * leaving it goes through the same timestamp mapping.
   */
  private val __dataBaseConverter: DataBaseConverter = DataBaseConverter()

  /**
   * Built once in init and reused for every insert, so the INSERT text and its binding order are
   * fixed for the life of the DAO.
   */
  private val __insertAdapterOfLogEntry: EntityInsertAdapter<LogEntry>

  init {
    this.__db = __db
    this.__insertAdapterOfLogEntry = object : EntityInsertAdapter<LogEntry>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid; any other id is
      // stored as given. OR ABORT makes a duplicate id fail the statement instead of replacing the
      // row. Example: id 0 gets a generated id, while id 42 fails if row 42 already exists.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `LogEntry` (`id`,`dte_cre`,`level`,`tag`,`msg`,`throwable`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Bind indexes are 1-based and must follow the column list in createQuery: id 1, dte_cre 2,
      // level 3, tag 4, msg 5, throwable 6.
      protected override fun bind(statement: SQLiteStatement, entity: LogEntry) {
        statement.bindLong(1, entity.id)
        // A null timestamp from the converter is stored as SQL NULL rather than a number.
        val _tmp: Long? = __dataBaseConverter.dateToTimestamp(entity.dteCre)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmp)
        }
        statement.bindText(3, entity.level)
        statement.bindText(4, entity.tag)
        statement.bindText(5, entity.msg)
        // Only throwable is nullable among the text fields; level, tag and msg are always bound as
        // text.
        val _tmpThrowable: String? = entity.throwable
        if (_tmpThrowable == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpThrowable)
        }
      }
    }
  }

  /**
   * Runs as a write (read-only false, in a transaction) and returns the row id from
   * insertAndReturnId, which is the generated id when the entity's id was 0.
   */
  public override suspend fun insert(logEntry: LogEntry): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfLogEntry.insertAndReturnId(_connection, logEntry)
    _result
  }

  /**
   * Forward paging: returns up to limit rows whose id is strictly greater than afterId and that
   * pass the level and search filters, oldest id first.
   */
  public override suspend fun getLogs(
    afterId: Long,
    levels: List<String>,
    search: String?,
    limit: Int,
  ): List<LogEntry> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("		SELECT * FROM LogEntry ")
    _stringBuilder.append("\n")
    _stringBuilder.append("		WHERE id > ? ")
    _stringBuilder.append("\n")
    _stringBuilder.append("		  AND level IN (")
    val _inputSize: Int = levels.size
    // Writes one comma-separated placeholder per level, so the number of bound values below must
    // equal levels.size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // The search value fills three placeholders. NULL switches the text filter off. Otherwise a
    // row matches when tag or msg contains the value, and SQLite LIKE treats % and _ inside it as
    // wildcards.
    _stringBuilder.append("		  AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR tag LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' OR msg LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%')")
    _stringBuilder.append("\n")
    _stringBuilder.append("		ORDER BY id ASC ")
    _stringBuilder.append("\n")
    _stringBuilder.append("		LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("	")
    val _sql: String = _stringBuilder.toString()
    // Read-only and outside a transaction; the SQL string is built before entering the block and
    // prepared fresh on each call.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder layout: afterId at 1, levels at 2..1+n, search at 2+n, 3+n and 4+n, limit at
        // 5+n. Example with levels [INFO, WARN] (n = 2): levels at 2 and 3, search at 4, 5 and 6,
        // limit at 7.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 2
        for (_item: String in levels) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 3 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 4 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 5 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved once before the row loop, and the lookup throws if a
        // column is absent from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfThrowable: Int = getColumnIndexOrThrow(_stmt, "throwable")
        val _result: MutableList<LogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: LogEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDteCre: Date
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDteCre)
          }
          val _tmp_1: Date? = __dataBaseConverter.fromTimestamp(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_1
          }
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpThrowable: String?
          if (_stmt.isNull(_columnIndexOfThrowable)) {
            _tmpThrowable = null
          } else {
            _tmpThrowable = _stmt.getText(_columnIndexOfThrowable)
          }
          _item_1 =
              LogEntry(_tmpId,_tmpDteCre,_tmpLevel,_tmpTag,_tmpMsg,_tmpThrowable)
          _result.add(_item_1)
        }
        // An empty list comes back when no row matches; the method never returns null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Latest page: the inner query takes the newest limit rows by descending id, and the outer query
   * re-sorts them ascending. Example: ids 1..10 with limit 3 picks 10, 9, 8 and returns 8, 9, 10.
   */
  public override suspend fun getRecentLogs(
    levels: List<String>,
    search: String?,
    limit: Int,
  ): List<LogEntry> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("		SELECT * FROM (")
    _stringBuilder.append("\n")
    _stringBuilder.append("			SELECT * FROM LogEntry ")
    _stringBuilder.append("\n")
    _stringBuilder.append("			WHERE level IN (")
    val _inputSize: Int = levels.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("			  AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR tag LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' OR msg LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%')")
    _stringBuilder.append("\n")
    _stringBuilder.append("			ORDER BY id DESC ")
    _stringBuilder.append("\n")
    _stringBuilder.append("			LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("		) sub ORDER BY id ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("	")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // No id bound here, so levels start at index 1, search sits at 1+n, 2+n and 3+n, and limit
        // at 4+n. Example with n = 1: level at 1, search at 2, 3 and 4, limit at 5.
        var _argIndex: Int = 1
        for (_item: String in levels) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 2 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 3 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 4 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfThrowable: Int = getColumnIndexOrThrow(_stmt, "throwable")
        val _result: MutableList<LogEntry> = mutableListOf()
        // Row decoding is identical to getLogs, including the exception on a missing date.
        while (_stmt.step()) {
          val _item_1: LogEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDteCre: Date
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDteCre)
          }
          val _tmp_1: Date? = __dataBaseConverter.fromTimestamp(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_1
          }
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpThrowable: String?
          if (_stmt.isNull(_columnIndexOfThrowable)) {
            _tmpThrowable = null
          } else {
            _tmpThrowable = _stmt.getText(_columnIndexOfThrowable)
          }
          _item_1 =
              LogEntry(_tmpId,_tmpDteCre,_tmpLevel,_tmpTag,_tmpMsg,_tmpThrowable)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Backward paging: the newest limit rows with id strictly below beforeId, returned in ascending
   * order. Example: ids 1..10, beforeId 8, limit 3 selects 7, 6, 5 and returns 5, 6, 7.
   */
  public override suspend fun getLogsBefore(
    beforeId: Long,
    levels: List<String>,
    search: String?,
    limit: Int,
  ): List<LogEntry> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("		SELECT * FROM (")
    _stringBuilder.append("\n")
    _stringBuilder.append("			SELECT * FROM LogEntry ")
    _stringBuilder.append("\n")
    _stringBuilder.append("			WHERE id < ? ")
    _stringBuilder.append("\n")
    _stringBuilder.append("			  AND level IN (")
    val _inputSize: Int = levels.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("			  AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR tag LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' OR msg LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%')")
    _stringBuilder.append("\n")
    _stringBuilder.append("			ORDER BY id DESC ")
    _stringBuilder.append("\n")
    _stringBuilder.append("			LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("		) sub ORDER BY id ASC")
    _stringBuilder.append("\n")
    _stringBuilder.append("	")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same placeholder layout as getLogs, with beforeId taking index 1 in place of afterId.
        _stmt.bindLong(_argIndex, beforeId)
        _argIndex = 2
        for (_item: String in levels) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 3 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 4 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 5 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDteCre: Int = getColumnIndexOrThrow(_stmt, "dte_cre")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfMsg: Int = getColumnIndexOrThrow(_stmt, "msg")
        val _columnIndexOfThrowable: Int = getColumnIndexOrThrow(_stmt, "throwable")
        val _result: MutableList<LogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: LogEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDteCre: Date
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDteCre)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDteCre)
          }
          // Same rule as the other reads: a row without a convertible date throws instead of being
          // skipped.
          val _tmp_1: Date? = __dataBaseConverter.fromTimestamp(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDteCre = _tmp_1
          }
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpMsg: String
          _tmpMsg = _stmt.getText(_columnIndexOfMsg)
          val _tmpThrowable: String?
          if (_stmt.isNull(_columnIndexOfThrowable)) {
            _tmpThrowable = null
          } else {
            _tmpThrowable = _stmt.getText(_columnIndexOfThrowable)
          }
          _item_1 =
              LogEntry(_tmpId,_tmpDteCre,_tmpLevel,_tmpTag,_tmpMsg,_tmpThrowable)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows under the same level and search filters as the paged queries, but without an id
   * bound or limit, so the result covers every row any page could show.
   */
  public override suspend fun countFiltered(levels: List<String>, search: String?): Long {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("		SELECT COUNT(*) FROM LogEntry ")
    _stringBuilder.append("\n")
    _stringBuilder.append("		WHERE level IN (")
    val _inputSize: Int = levels.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("		  AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR tag LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' OR msg LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%')")
    _stringBuilder.append("\n")
    _stringBuilder.append("	")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in levels) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Layout matches getRecentLogs minus the limit: levels at 1..n, search at 1+n, 2+n and
        // 3+n.
        _argIndex = 1 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 2 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        _argIndex = 3 + _inputSize
        if (search == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, search)
        }
        val _result: Long
        // COUNT(*) yields one row; the 0L branch is taken only if step() reports no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write in a transaction. The strict less-than keeps rows whose dte_cre equals the
   * cutoff exactly.
   */
  public override suspend fun deleteOldRows(dte: Date): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM LogEntry WHERE dte_cre < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // If the converter gives null, NULL is bound, and a comparison with NULL is never true in
      // SQL, so no row is deleted.
      val _tmp: Long? = __dataBaseConverter.dateToTimestamp(dte)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp)
      }
      // One step executes the DELETE; its return value is not used and the deleted-row count is
      // not reported.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports no converters to be supplied from outside, which fits the class creating its own
     * DataBaseConverter in the field above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
