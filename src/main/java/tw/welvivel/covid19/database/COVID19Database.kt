package tw.welvivel.covid19.database

import androidx.room.RoomDatabase

import tw.welvivel.covid19.database.dao.AccountKeyDao
import tw.welvivel.covid19.database.dao.ContactedKeyDao
import tw.welvivel.covid19.database.dao.InfectedKeyDao
import tw.welvivel.covid19.database.dao.RiskMeasureDao

/**
 * Abstract Room database exposing one DAO per table group.
 */
abstract class COVID19Database: RoomDatabase() {
    abstract fun accountKeyDao(): AccountKeyDao
    abstract fun infectedKeyDao(): InfectedKeyDao
    abstract fun contactedKeyDao(): ContactedKeyDao
    abstract fun riskMeasureDao(): RiskMeasureDao

    companion object {
        /**
         * Database file name; renaming it leaves existing data behind.
         */
        const val DATABASE_NAME = "covid19_database"
    }
}
