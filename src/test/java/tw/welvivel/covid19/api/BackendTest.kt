/*
 * End-to-end Robolectric tests of uploading the user's own keys and downloading infected keys
 * through APIService.cht. resetApp clears app state before each test, but keys on the server are
 * not cleared, so assertions compare against what the server reports or use containsAll, never a
 * fixed full list. The upload helper drives the real UI path from the menu to the upload button.
 * Downloads start through InfectedKeyDownloadManager and run off the test thread, so the tests
 * wait for the result with idleUntil until UserManager.lastDownloadDate changes.
 */
package tw.welvivel.covid19.api

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import java.util.Date
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import tw.welvivel.covid19.R
import tw.welvivel.covid19.activity.MainActivity
import tw.welvivel.covid19.activity.UploadActivity
import tw.welvivel.covid19.api.cht.UploadAccountKeysBody
import tw.welvivel.covid19.app
import tw.welvivel.covid19.resetApp
import tw.welvivel.covid19.contacts
import tw.welvivel.covid19.database.entity.AccountKey
import tw.welvivel.covid19.database.entity.ContactedKey
import tw.welvivel.covid19.helper.KeyStringConverter
import tw.welvivel.covid19.idleUntil
import tw.welvivel.covid19.manager.DataBaseManager
import tw.welvivel.covid19.manager.InfectedKeyDownloadManager
import tw.welvivel.covid19.manager.UserManager
import tw.welvivel.covid19.rows

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @Before
    fun reset() {
        resetApp()
    }

    /**
     * Twenty-nine days back is one day past the 28-day window that uploads and pruning keep.
     */
    private val daysAgo29 get() = DataBaseManager.getDaysAgo(29)

    /**
     * The list is sorted so it compares equal to infectedKeys, whose query orders by key. The !!
     * fails the test if the server sends no body.
     */
    private fun serverKeys() = APIService.cht.downloadInfectedKeys().execute().body()!!.value.sorted()

    private fun infectedKeys() = rows("SELECT key FROM InfectedKey ORDER BY key")

    /** Menu Upload, confirm, then the pass code on the upload screen. */
    private fun upload(passCode: String): UploadActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_upload)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The confirm choice sits on the dialog's negative button. Idling the main looper lets the
        // click handler start UploadActivity before the queue of started intents is read.
        ShadowLooper.idleMainLooper()
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == UploadActivity::class.java.name }
        val activity = Robolectric.buildActivity(UploadActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.editPassCode).setText(passCode)
        // This returns right after the click. The server's answer comes later, so callers wait
        // with idleUntil, except for checks that are settled at once.
        activity.findViewById<Button>(R.id.buttonUpload).performClick()
        return activity
    }

    @Test
    fun uploadedKeysOfTheLast28DaysComeBackThroughAnotherInstallsDownload() {
        // The 29-day-old key is outside the upload window, so only the second key may come back.
        DataBaseManager.insertAccountKey(AccountKey(daysAgo29, KeyStringConverter.getBase64String(ByteArray(16))))
        DataBaseManager.insertAccountKey(AccountKey(Date(), KeyStringConverter.getBase64String(ByteArray(16) { 1 })))
        // A download yields the hashed Base64 of the raw key, not the raw Base64 that AccountKey
        // stores.
        val expected = listOf(KeyStringConverter.getHashedBase64String(ByteArray(16) { 1 }))
        val activity = upload("1234")
        idleUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast())

        // Clearing all local data makes this install act like another one, so the key can only
        // have come from the server.
        DataBaseManager.clearAllData()
        InfectedKeyDownloadManager.downloadKeyListIfNeeded()
        // This wait relies on lastDownloadDate being null at this point and being set once the
        // download finishes.
        idleUntil { UserManager.lastDownloadDate != null }
        assertEquals(expected, infectedKeys())
    }

    @Test
    fun refusedOrEmptyPassCodeSendsNothingAndStays() {
        // A local key is present so a refused upload would have something to send. Comparing the
        // server's keys before and after proves nothing reached the server.
        DataBaseManager.insertAccountKey(AccountKey(Date(), "bmV3"))
        val before = serverKeys()
        // An empty pass code is rejected without waiting: its toast is already there on the next
        // line.
        upload("")
        assertEquals(app.getString(R.string.upload_empty_pass_code), ShadowToast.getTextOfLatestToast())
        // The server refuses this pass code. The failure toast comes asynchronously, and the
        // screen stays open for another try.
        val refused = upload("4321")
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.upload_failure) }
        assertFalse(refused.isFinishing)
        assertEquals(before, serverKeys())
    }

    @Test
    fun downloadWaitsFourHoursUnlessForcedAndPrunesDataOlderThan28Days() {
        // This seeds the server directly through the API with pass code 1234, bypassing the UI.
        APIService.cht.uploadAccountKeys("1234", UploadAccountKeysBody(listOf("K1", "K2"))).execute()
        // For both contacts and account keys there is one row 29 days old and one from now, to see
        // which rows pruning removes.
        DataBaseManager.insertContactHistory(ContactedKey(null, daysAgo29, "old", -60))
        DataBaseManager.insertContactHistory(ContactedKey(null, Date(), "new", -60))
        DataBaseManager.insertAccountKey(AccountKey(daysAgo29, "b2xk"))
        DataBaseManager.insertAccountKey(AccountKey(Date(), "bmV3"))

        // One hour since the last download is inside the four-hour wait, so this call must do
        // nothing.
        val hourAgo = Date(Date().time - 3600 * 1000L)
        UserManager.lastDownloadDate = hourAgo
        InfectedKeyDownloadManager.downloadKeyListIfNeeded()
        // A fixed sleep is used because there is no change to wait for. 300 ms gives a wrongly
        // started download time to show up.
        Thread.sleep(300)
        assertEquals(hourAgo, UserManager.lastDownloadDate)
        assertTrue(infectedKeys().isEmpty())

        // forceDownload skips the four-hour check. After it, the local table equals the server's
        // list, and the 29-day-old contact and account key are gone.
        InfectedKeyDownloadManager.downloadKeyListIfNeeded(forceDownload = true)
        idleUntil { UserManager.lastDownloadDate != hourAgo }
        assertTrue(infectedKeys().containsAll(listOf("K1", "K2")))
        assertEquals(serverKeys(), infectedKeys())
        assertEquals(listOf("new -60"), contacts())
        assertEquals(listOf("bmV3"), rows("SELECT rawBase64Key FROM AccountKey"))

        // Five hours ago is past the four-hour wait, so an unforced call must download again. The
        // test ends once the date moves.
        UserManager.lastDownloadDate = Date(Date().time - 5 * 3600 * 1000L)
        val overdue = UserManager.lastDownloadDate
        InfectedKeyDownloadManager.downloadKeyListIfNeeded()
        idleUntil { UserManager.lastDownloadDate != overdue }
    }
}
