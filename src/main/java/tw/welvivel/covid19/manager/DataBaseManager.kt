/*
 * Wraps one Room database in a singleton that stores this device's rotating account keys, keys
 * seen from other devices, and downloaded infected keys, and prunes rows older than 28 days. Reads
 * that feed the UI run on an AsyncTask worker and post into a fresh LiveData on each call, so each
 * caller gets one delivery. Plain writes and getLatestAccountKey run on the calling thread, which
 * allowMainThreadQueries permits. Old contacted and account keys are pruned only inside
 * updateInfectedKey, so pruning follows each infected-key refresh.
 */
package tw.welvivel.covid19.manager

import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import java.util.Calendar
import java.util.Date
import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.database.COVID19Database
import tw.welvivel.covid19.database.dao.AccountKeyDao
import tw.welvivel.covid19.database.dao.ContactedKeyDao
import tw.welvivel.covid19.database.dao.InfectedKeyDao
import tw.welvivel.covid19.database.dao.RiskMeasureDao
import tw.welvivel.covid19.database.entity.AccountKey
import tw.welvivel.covid19.database.entity.ContactedKey
import tw.welvivel.covid19.database.entity.InfectedKey
import tw.welvivel.covid19.helper.KeyStringConverter
import tw.welvivel.covid19.helper.Log

object DataBaseManager {

    private val db = Room.databaseBuilder(
        BaseApplication.instance,
        COVID19Database::class.java, COVID19Database.DATABASE_NAME
    ).allowMainThreadQueries().build()

    private val accountKeyDao: AccountKeyDao = db.accountKeyDao()
    private val contactedKeyDao: ContactedKeyDao = db.contactedKeyDao()
    private val infectedKeyDao: InfectedKeyDao = db.infectedKeyDao()
    private val riskMeasureDao: RiskMeasureDao = db.riskMeasureDao()

    /**
     * Retention window in days; getDaysAgo turns it into the cutoff Date used by both the count
     * and list queries and the deletions.
     */
    private const val DATA_MAX_STORE_DAYS = 28

    fun getContactStatus(): LiveData<ContactStatus> {
        val data = MutableLiveData<ContactStatus>()

        AsyncTask.execute {
            val contactKeyCount = getDistinctContactedKeyCount()
            val riskyContactCount = riskMeasureDao.getRiskyContactCount()
            Log.w("!!!!!!", "contactKeyCount $contactKeyCount")
            Log.w("!!!!!!", "riskyContactCount $riskyContactCount")
            // The query counts the contacted keys that pass the risk table: any one is risky.
            data.postValue(ContactStatus(contactKeyCount, riskyContactCount > 0))
        }

        return data
    }

    fun insertAccountKey(key: AccountKey) {
        accountKeyDao.insert(key)
    }

    fun getAccountKeyList(): LiveData<List<String>> {
        val data = MutableLiveData<List<String>>()

        AsyncTask.execute {
            // Only keys newer than the 28-day cutoff are returned, each converted from its stored
            // raw Base64 form by KeyStringConverter.getHashedBase64String.
            val output = accountKeyDao.getAfter(getDaysAgo(DATA_MAX_STORE_DAYS)).map { KeyStringConverter.getHashedBase64String(it.rawBase64Key) }
            data.postValue(output)
        }

        return data
    }

    private fun deleteOldAccountKeys() {
        accountKeyDao.deleteBefore(getDaysAgo(DATA_MAX_STORE_DAYS))
    }

    fun getLatestAccountKey(): AccountKey? {
        return accountKeyDao.getLatest()
    }

    fun insertContactHistory(key: ContactedKey) {
        contactedKeyDao.insert(key)
    }

    internal fun getDistinctContactedKeyCount(): Int {
        return contactedKeyDao.countDistinctAfter(getDaysAgo(DATA_MAX_STORE_DAYS))
    }

    private fun deleteOldContactedKeys() {
        contactedKeyDao.deleteBefore(getDaysAgo(DATA_MAX_STORE_DAYS))
    }

    /**
     * Subtracts whole days from the current local date and time and keeps the time of day: days =
     * 28 at noon gives noon four weeks earlier.
     */
    internal fun getDaysAgo(days: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -days)
        return calendar.time
    }

    /**
     * Wraps each downloaded string in an InfectedKey, hands the whole list to the DAO's
     * updateData, then deletes contacted and account keys older than the 28-day cutoff.
     */
    fun updateInfectedKey(keylist: List<String>) {

        val infectedKeyList = mutableListOf<InfectedKey>()
        keylist.forEach {
            infectedKeyList.add(InfectedKey(it))
        }
        infectedKeyDao.updateData(infectedKeyList)

        deleteOldContactedKeys()
        deleteOldAccountKeys()
    }

    /**
     * Empties every table of this database; the preferences held by UserManager are not touched.
     */
    fun clearAllData() {
        db.clearAllTables()
    }
}
