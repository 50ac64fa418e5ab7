/*
 * Reads, inserts and purges received messages in SmsIn, filtering by creation date.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import java.util.Date

@Dao
interface SmsInDao {

    /**
     * A null gsmid makes coalesce return gsm_id itself, so every row matches; BETWEEN includes
     * both end dates.
     */
    @Query("SELECT * FROM smsin WHERE dte_cre BETWEEN :dtefrom AND :dteto AND gsm_id = coalesce(:gsmid,gsm_id) ORDER BY dte_cre desc")
    fun getSms(dtefrom: Date, dteto: Date, gsmid: Int? = null): List<SmsIn>

    @Insert
    fun insertItem(smsIn: SmsIn): Long

    @Query("DELETE FROM smsin WHERE dte_cre < :dte")
    fun deleteOldRows(dte: Date)

}
