/*
 * Holds the current set of infected keys, which updateData replaces all at once.
 */
package tw.welvivel.covid19.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import tw.welvivel.covid19.database.entity.InfectedKey

@Dao
interface InfectedKeyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: List<InfectedKey>)

    @Query("DELETE FROM InfectedKey")
    fun deleteAll()

    /**
     * The clear and the refill run in one transaction and commit together; an empty list leaves
     * the table empty.
     */
    @Transaction
    fun updateData(items: List<InfectedKey>) {
        deleteAll()
        insertAll(items)
    }
}
