/*
 * Lets Room store Date columns as epoch-millisecond Long values; null passes through as null both
 * ways.
 */
package tw.welvivel.covid19.database.converter

import androidx.room.TypeConverter

import java.util.Date

class Converters {
    @TypeConverter
    fun dateFromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
