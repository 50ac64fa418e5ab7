package net.quatavik.android.sendsmsapi

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The dte_cre index serves date-based purges of old rows.
 */
@Entity(
    tableName = "log",
    indices = [Index(value = ["dte_cre"])]
)
data class LogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "dte_cre") val dteCre: Date,
    @ColumnInfo(name = "level") val level: String,
    @ColumnInfo(name = "tag") val tag: String,
    @ColumnInfo(name = "msg") val msg: String,
    @ColumnInfo(name = "throwable") val throwable: String? = null
)
