/*
 * Declares the Room queries over SmsOut: inserting rows, listing them by date window and gsm,
 * picking committed rows to send, counting and aborting pending rows, and putting failed rows back
 * into the committed status. Status values come partly from MainActivity constants joined into the
 * SQL text and partly from inline literals. Each retry query resets retry_count to 0 and returns
 * how many rows changed.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import java.util.Date

@Dao
interface SmsOutDao {
    @Insert
    fun insertItem(smsOut: SmsOut): Long
    @Query("UPDATE SmsOut set status=:newStatus,dte_mod=:now WHERE id=:id")
    fun updateStatus(id: Long, newStatus: String, now: Date = Date())
    /**
     * The lower date bound is inclusive and the upper one exclusive. A row is listed only if
     * dte_lim is null or later than dteto. A null gsmid matches every gsm, and rows come highest
     * priority first, then by oldest id.
     */
    @Query("SELECT * FROM SmsOut WHERE dte_cre >= :dtefrom and dte_cre < :dteto and (dte_lim is null or dte_lim > :dteto) and (:gsmid is null or gsm_id=:gsmid) ORDER BY priority DESC,id ASC")
    fun getSms(dtefrom: Date, dteto: Date, gsmid: Int?=null): List<SmsOut>

    @Query("SELECT * FROM SmsOut WHERE gsm_id=:gsmid and status = '" + MainActivity.SMS_STATUS_COMMITED + "' ORDER BY priority DESC,id ASC")
    fun getSmsToSend(gsmid: Int): List<SmsOut>

    @Query("DELETE FROM SmsOut WHERE dte_cre < :dte")
    fun deleteOldRows(dte: Date)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM SmsOut WHERE id = :id")
    fun getFromId(id: Long): SmsOut?

    @Query("SELECT * FROM SmsOut WHERE ext_id = :extId LIMIT 2")
    fun getFromExtId(extId: String): List<SmsOut>

    /**
     * Counts both WAITING and COMMITED rows for the gsm.
     */
    @Query("SELECT count(*) FROM SmsOut WHERE gsm_id = :gsmid AND status IN ('WAITING','COMMITED') ")
    fun getNbWaitingSms(gsmid: Int): Int

    @Query("UPDATE SmsOut set status = '" + MainActivity.SMS_STATUS_ABORTED + "', dte_mod = :now WHERE gsm_id = :gsmid AND status IN ('WAITING','COMMITED') ")
    fun abortWaiting(gsmid: Int, now: Date = Date())

    /**
     * Only rows with retry_count below maxRetry and with dte_cre after olderThan and no later than
     * notOlderThan are updated.
     */
    @Query("UPDATE SmsOut SET status = '" + MainActivity.SMS_STATUS_COMMITED + "', retry_count = 0, dte_mod = :now WHERE status IN ('FAILED_CONN','FAILED_QUOTA') AND retry_count < :maxRetry AND dte_cre > :olderThan AND dte_cre <= :notOlderThan")
    fun retryFailedSms(maxRetry : Int, olderThan : Date, notOlderThan : Date, now : Date = Date()): Int

    /**
     * Ids that are not in a FAILED_CONN or FAILED_QUOTA status are left unchanged, and a null
     * gsmid skips the gsm check.
     */
    @Query("UPDATE SmsOut SET status = '" + MainActivity.SMS_STATUS_COMMITED + "', retry_count = 0, dte_mod = :now WHERE id IN (:ids) AND (:gsmid IS NULL OR gsm_id = :gsmid) AND status IN ('FAILED_CONN','FAILED_QUOTA')")
    fun retryFailedByIds(ids: List<Long>, gsmid: Int? = null, now: Date = Date()): Int

    /**
     * The gsmid filter tests the current gsm_id, and matching rows are then moved to newGsmId.
     */
    @Query("UPDATE SmsOut SET status = '" + MainActivity.SMS_STATUS_COMMITED + "', retry_count = 0, gsm_id = :newGsmId, dte_mod = :now WHERE id IN (:ids) AND (:gsmid IS NULL OR gsm_id = :gsmid) AND status IN ('FAILED_CONN','FAILED_QUOTA')")
    fun retryFailedByIdsAndUpdateGsm(ids: List<Long>, newGsmId: Int, gsmid: Int? = null, now: Date = Date()): Int

    /**
     * BETWEEN includes both ends, so fromId 5 and toId 7 cover ids 5, 6 and 7.
     */
    @Query("UPDATE SmsOut SET status = '" + MainActivity.SMS_STATUS_COMMITED + "', retry_count = 0, dte_mod = :now WHERE id BETWEEN :fromId AND :toId AND (:gsmid IS NULL OR gsm_id = :gsmid) AND status IN ('FAILED_CONN','FAILED_QUOTA')")
    fun retryFailedByIdRange(fromId: Long, toId: Long, gsmid: Int? = null, now: Date = Date()): Int

    @Query("UPDATE SmsOut SET status = '" + MainActivity.SMS_STATUS_COMMITED + "', retry_count = 0, gsm_id = :newGsmId, dte_mod = :now WHERE id BETWEEN :fromId AND :toId AND (:gsmid IS NULL OR gsm_id = :gsmid) AND status IN ('FAILED_CONN','FAILED_QUOTA')")
    fun retryFailedByIdRangeAndUpdateGsm(fromId: Long, toId: Long, newGsmId: Int, gsmid: Int? = null, now: Date = Date()): Int
}
