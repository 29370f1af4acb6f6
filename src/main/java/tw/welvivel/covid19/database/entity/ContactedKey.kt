/*
 * Room row for one sighting of a hashed key and its rssi; a null id lets Room assign one.
 */
package tw.welvivel.covid19.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

@Entity
data class ContactedKey(@PrimaryKey(autoGenerate = true) val id: Int?, val time: Date, val hashedBase64Key: String, val rssi: Int)
