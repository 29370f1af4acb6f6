package tw.welvivel.covid19.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the risk table that RiskMeasureDao reads: the probability for a distance and an
 * average rssi range.
 */
@Entity
data class RiskMeasure(
    @PrimaryKey(autoGenerate = true) val id: Int?,
    val prob: Double,
    val minDist: Double,
    val maxDist: Double,
    val distance: Double,
    val minAvg: Double,
    val maxAvg: Double
)
