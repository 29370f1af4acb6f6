/*
 * Declares the Room database holding four entity tables, AccountKey, ContactedKey, InfectedKey and
 * RiskMeasure, and exposes one DAO per entity through abstract methods that Room implements.
 */
package tw.welvivel.covid19.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import tw.welvivel.covid19.database.converter.Converters

import tw.welvivel.covid19.database.dao.AccountKeyDao
import tw.welvivel.covid19.database.dao.ContactedKeyDao
import tw.welvivel.covid19.database.dao.InfectedKeyDao
import tw.welvivel.covid19.database.dao.RiskMeasureDao
import tw.welvivel.covid19.database.entity.AccountKey
import tw.welvivel.covid19.database.entity.ContactedKey
import tw.welvivel.covid19.database.entity.InfectedKey
import tw.welvivel.covid19.database.entity.RiskMeasure

/**
 * Version 1 with schema export off, so Room writes no schema file; Converters supplies conversions
 * for entity field types.
 */
@Database(
    entities = [AccountKey::class, ContactedKey::class, InfectedKey::class, RiskMeasure::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class COVID19Database: RoomDatabase() {
    abstract fun accountKeyDao(): AccountKeyDao
    abstract fun infectedKeyDao(): InfectedKeyDao
    abstract fun contactedKeyDao(): ContactedKeyDao
    abstract fun riskMeasureDao(): RiskMeasureDao

    companion object {
        const val DATABASE_NAME = "covid19_database"
    }
}
