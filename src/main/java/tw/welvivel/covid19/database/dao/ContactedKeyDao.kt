/*
 * Records sightings of hashed keys and counts recent ones; inserts replace on conflict and pruning
 * drops old rows.
 */
package tw.welvivel.covid19.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import java.util.Date

import tw.welvivel.covid19.database.entity.ContactedKey

@Dao
interface ContactedKeyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ContactedKey)

    /**
     * Each key counts once however often it was seen strictly after time; for example, rows A, A,
     * B give 2.
     */
    @Query("SELECT COUNT(DISTINCT hashedBase64Key) FROM ContactedKey WHERE :time < time")
    fun countDistinctAfter(time: Date): Int

    @Query("DELETE FROM ContactedKey WHERE time < :time")
    fun deleteBefore(time: Date)
}
