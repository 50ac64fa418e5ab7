/*
 * Room data access for self_test_sms rows: reads and deletes select rows by id or the enabled
 * flag, while writes take whole SelfTestSms objects.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface SelfTestSmsDao {

    @Query("SELECT * FROM self_test_sms ORDER BY id ASC")
    fun getAll(): List<SelfTestSms>

    /**
     * No ORDER BY here, so row order is unspecified, unlike getAll.
     */
    @Query("SELECT * FROM self_test_sms WHERE enabled = 1")
    fun getEnabled(): List<SelfTestSms>
    
    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM self_test_sms WHERE id = :id")
    fun getFromId(id: Long): SelfTestSms?

    @Insert
    fun insertItem(selfTestSms: SelfTestSms) : Long

    @Update
    fun update(selfTestSms: SelfTestSms)

    @Query("DELETE FROM self_test_sms WHERE id = :id")
    fun delete(id: Long)
}
