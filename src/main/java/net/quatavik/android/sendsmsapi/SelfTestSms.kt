/*
 * Defines one Room row of the self_test_sms table; the default id 0 lets Room generate the key on
 * insert.
 */
package net.quatavik.android.sendsmsapi

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "self_test_sms")
data class SelfTestSms(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val description: String = "",
    val number: String,
    val cron: String,
    val enabled: Boolean = true,

    val pingHost: String? = null
)
