/*
 * Checks UserManager's key rotation. On first use it adopts the newest stored AccountKey when that
 * key is under 15 minutes old. It returns the same SecretKey until 15 minutes pass, then makes and
 * stores a new 16-byte AES key. keyTime sets the private keyTime field by reflection, which
 * changes the key's age without waiting.
 */
package tw.welvivel.covid19.manager

import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tw.welvivel.covid19.database.entity.AccountKey
import tw.welvivel.covid19.helper.KeyStringConverter

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    /**
     * minutesAgo may be fractional: 14.99 minutes is 899400 ms, just inside the limit.
     */
    private fun keyTime(minutesAgo: Double) =
        UserManager::class.java.getDeclaredField("keyTime").apply { isAccessible = true }
            .set(UserManager, Date(Date().time - (minutesAgo * 60000).toLong()))

    @Test
    fun keyIsReusedAfterRestartKeptFor15MinutesThenANewStoredAes128Key() {
        // Stored by the app before a restart; UserManager is first used after it.
        val stored = ByteArray(16) { 7 }
        // At 14 minutes old, the key is still reusable when UserManager first loads it.
        DataBaseManager.insertAccountKey(AccountKey(Date(Date().time - 14 * 60000), KeyStringConverter.getBase64String(stored)))
        val key = UserManager.key!!
        assertEquals("AES", key.algorithm)
        assertArrayEquals(stored, key.encoded)

        keyTime(14.99)
        assertSame(key, UserManager.key)
        keyTime(15.01)
        val next = UserManager.key!!
        assertEquals(16, next.encoded.size)
        assertFalse(next.encoded.contentEquals(stored))
        assertEquals(KeyStringConverter.getBase64String(next.encoded), DataBaseManager.getLatestAccountKey()!!.rawBase64Key)
        assertSame(next, UserManager.key)
    }
}
