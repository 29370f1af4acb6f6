/*
 * Reads and prunes AccountKey rows by generateTime, their primary key, so inserting at an existing
 * time replaces that row.
 */
package tw.welvivel.covid19.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import java.util.Date

import tw.welvivel.covid19.database.entity.AccountKey

@Dao
interface AccountKeyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: AccountKey)

    /**
     * The comparison is strict, so a key generated exactly at time is left out; rows come back
     * oldest first.
     */
    @Query("SELECT * FROM AccountKey WHERE :time < generateTime ORDER BY generateTime")
    fun getAfter(time: Date): List<AccountKey>

    @Query("SELECT * FROM AccountKey ORDER BY generateTime DESC LIMIT 1")
    fun getLatest(): AccountKey

    @Query("DELETE FROM AccountKey WHERE generateTime < :time")
    fun deleteBefore(time: Date)
}
