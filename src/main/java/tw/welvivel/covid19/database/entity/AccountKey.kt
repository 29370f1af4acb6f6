/*
 * Room row for a generated Base64 key; its generation time is the primary key.
 */
package tw.welvivel.covid19.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

@Entity
data class AccountKey(@PrimaryKey  val generateTime: Date, val rawBase64Key: String)
