/*
 * Room row for one infected key string, which is its own primary key.
 */
package tw.welvivel.covid19.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class InfectedKey(@PrimaryKey val key: String)
