package net.quatavik.android.sendsmsapi

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The dte_cre index supports SmsInDao's date-range query and its old-row deletion.
 */
@Entity
data class SmsIn (

    // Auto-generated Id
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    // Sender number
    val number: String,

    // Message content
    val msg: String,

    // Received datetime
    @ColumnInfo(name = "dte_cre", index = true)
    val dteCre: Date,

    // Gsm Id
    @ColumnInfo(name = "gsm_id")
    val gsmId: Int = 0
)
