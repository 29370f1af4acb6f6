/*
 * Counts contacted keys whose average rssi is above the highest prob among RiskMeasure rows whose
 * distance and average ranges match.
 */
package tw.welvivel.covid19.database.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface RiskMeasureDao {
    @Query("""WITH tmp AS(SELECT hashedBase64Key, cast(Sum(rssi) as REAL)/Count(rssi) AS s FROM ContactedKey GROUP BY hashedBase64Key HAVING s > (
SELECT Max(prob) FROM RiskMeasure WHERE minDist <= DISTANCE AND DISTANCE <= maxDist and minAvg <= s AND s < maxAvg)) SELECT Count(hashedBase64Key) FROM tmp""")
    fun getRiskyContactCount(): Long
}
