package net.quatavik.android.sendsmsapi

import androidx.room.TypeConverter
import java.util.Date

/**
 * Dates are stored as epoch milliseconds (INTEGER columns); null stays null both ways.
 */
class DataBaseConverter {
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }
}
