/*
 * Room type converters that map nullable epoch-millisecond Long values to Date and back, passing
 * null through unchanged.
 */
package com.zendavel.qnapauthenticator.common

import androidx.room.TypeConverter
import java.util.Date

class TimestampConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
