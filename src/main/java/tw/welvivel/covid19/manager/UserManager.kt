/*
 * Keeps this device's rotating AES key, plus a few flags and timestamps in the private
 * SharedPreferences file named COVID19. The key getter loads the newest stored account key on
 * first use. It generates a new 128-bit key whenever none exists or the current one is older than
 * 15 minutes, and records each new key through DataBaseManager so it can be listed later. The flag
 * and date getters read straight from preferences, and their setters write back to them.
 */
package tw.welvivel.covid19.manager

import android.content.Context
import android.util.Base64
import java.util.Date
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.database.entity.AccountKey
import tw.welvivel.covid19.helper.KeyStringConverter

object UserManager {

    private const val TAG = "UserManager"

    private const val PREF_FIRST_TIME = "PREF_FIRST_TIME"

    private const val PREF_RISKY = "PREF_RISKY"
    private const val PREF_LAST_UPDATE_DATE = "PREF_LAST_UPDATE_DATE"
    private const val PREF_LAST_DOWNLOAD_DATE = "PREF_LAST_DOWNLOAD_DATE"

    private const val MINUTE_IN_MILLISECOND = 60 * 1000L

    private const val KEY_ROTATE_TIME = 15 * MINUTE_IN_MILLISECOND // 15 mins
    /**
     * Generation time of the current key, seeded from the newest stored account key so that
     * rotation timing carries over a restart.
     */
    private var keyTime: Date? = DataBaseManager.getLatestAccountKey()?.generateTime

    private val sharedPrefs = BaseApplication.instance.getSharedPreferences(
        "COVID19", Context.MODE_PRIVATE
    )

    private val keyGen: KeyGenerator = KeyGenerator.getInstance("AES")

    private var cachedFirstTime = true

    private var cachedRisky = false

    private var cachedLastUpdateDate: Date? = null

    private var cachedLastDownloadDate: Date? = null

    private var secretKey: SecretKey? = null

    init {
        // Sets the key size to 128 bits; this must happen before the key getter first calls
        // generateKey.
        keyGen.init(128)
    }

    /**
     * Reading may rotate and persist a new key. Setting only replaces the in-memory key and leaves
     * keyTime unchanged, so rotation still follows the previous timestamp.
     */
    var key: SecretKey?
        set(value) {
            secretKey = value
        }
        get() {

            val now = Date()

            if (secretKey == null) {
                DataBaseManager.getLatestAccountKey()?.let { accountKey ->
                    accountKey.rawBase64Key.let {
                        val decodedKey = Base64.decode(it, Base64.DEFAULT)
                        secretKey = SecretKeySpec(decodedKey, "AES")
                    }
                }
            }

            // Example: with keyTime at 10:00, a read at 10:15:00.001 exceeds 900000 ms and
            // rotates, while a read at exactly 10:15 keeps the current key.
            if (secretKey == null || keyTime == null || now.time - keyTime!!.time > KEY_ROTATE_TIME) {
                // rotate key
                secretKey = keyGen.generateKey()
                keyTime = now
                DataBaseManager.insertAccountKey(
                    AccountKey(
                        now,
                        KeyStringConverter.getBase64String(
                            secretKey!!.encoded
                        )
                    )
                )
            }

            return secretKey
        }

    var isFirstTime: Boolean
        set(value) {
            cachedFirstTime = value
            with(sharedPrefs.edit()) {
                putBoolean(PREF_FIRST_TIME, value)
                // commit writes synchronously, unlike the apply used by the other setters.
                commit()
            }
        }
        get() {
            return sharedPrefs.getBoolean(PREF_FIRST_TIME, true)
        }

    var isRisky: Boolean
        set(value) {
            cachedRisky = value
            with(sharedPrefs.edit()) {
                putBoolean(PREF_RISKY, value)
                apply()
            }
        }
        get() {
            return sharedPrefs.getBoolean(PREF_RISKY, false)
        }

    var lastUpdateDate: Date?
        set(value) {
            cachedLastUpdateDate = value

            with(sharedPrefs.edit()) {
                // Null is stored as 0, which the getter maps back to null, so a date at epoch zero
                // reads back as null.
                putLong(PREF_LAST_UPDATE_DATE, value?.time ?: 0L)
                apply()
            }
        }
        get() {
            val rawLastDate = sharedPrefs.getLong(PREF_LAST_UPDATE_DATE, 0L)
            if (rawLastDate == 0L) {
                return null
            } else {
                return Date(rawLastDate)
            }

        }

    var lastDownloadDate: Date?
        set(value) {
            cachedLastDownloadDate = value

            with(sharedPrefs.edit()) {
                putLong(PREF_LAST_DOWNLOAD_DATE, value?.time ?: 0L)
                apply()
            }
        }
        get() {
            val rawLastDate = sharedPrefs.getLong(PREF_LAST_DOWNLOAD_DATE, 0L)
            if (rawLastDate == 0L) {
                return null
            } else {
                return Date(rawLastDate)
            }

        }


    /**
     * Resets the four preferences to their defaults; the current key and the database rows are not
     * touched.
     */
    fun clearUserInfo() {
        isFirstTime = true
        isRisky = false
        lastUpdateDate = null
        lastDownloadDate = null
    }
}
