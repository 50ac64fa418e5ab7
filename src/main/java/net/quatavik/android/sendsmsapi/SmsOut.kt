/*
 * Room entity for one outgoing SMS, holding its number, text, dates, gsm id, priority, status and
 * retry count; status starts at WAITING and priority at 2.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class SmsOut(
    @PrimaryKey(true)
    val id: Long = 0,
    @ColumnInfo(name="ext_id")
    val extId: String? = null,
    val number: String,
    val msg: String,
    @ColumnInfo("dte_lim")
    val dteLim: Date? = null,
    @ColumnInfo("dte_cre")
    val dteCre: Date,
    @ColumnInfo("dte_mod")
    val dteMod: Date? = null,
    @ColumnInfo("gsm_id")
    val gsmId: Int = 0,
    val priority: Int = 2,
    val status: String = "WAITING",
    @ColumnInfo(name="retry_count")
    val retryCount: Int = 0
) {

}
