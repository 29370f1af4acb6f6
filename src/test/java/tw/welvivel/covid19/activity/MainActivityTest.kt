/*
 * Exercises the main screen under Robolectric against the app's real database, singletons and test
 * server. Before each test, resetApp clears data and settings, a fresh last download date keeps
 * the service from starting a download, and tracking is stored as on. Each test then sets
 * permission and Bluetooth itself. launch builds the activity and runs the main looper once, so
 * the status loaded at start is on screen.
 */
package tw.welvivel.covid19.activity

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import tw.welvivel.covid19.LOCATION
import tw.welvivel.covid19.R
import tw.welvivel.covid19.adapter
import tw.welvivel.covid19.app
import tw.welvivel.covid19.field
import tw.welvivel.covid19.resetApp
import tw.welvivel.covid19.bluetooth.BluetoothService
import tw.welvivel.covid19.database.COVID19Database
import tw.welvivel.covid19.database.entity.ContactedKey
import tw.welvivel.covid19.idleUntil
import tw.welvivel.covid19.manager.DataBaseManager
import tw.welvivel.covid19.manager.UserManager
import tw.welvivel.covid19.setDevice

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun reset() {
        resetApp()
        // Not due, so no download from the service's start outlives a test.
        UserManager.lastDownloadDate = Date()
        BluetoothServiceControl.setEnable(true)
    }

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { ShadowLooper.idleMainLooper() }

    /**
     * Notifications posted so far; the tests read a count of one as the tracking service running
     * and none as stopped.
     */
    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun statusShowsUnknownThenDistinctContactsOfTheLast28DaysThenRisky() {
        setDevice(permission = true, bluetooth = true)
        val controller = launch()
        val activity = controller.get()
        // With no contacts stored yet, the screen shows the unknown texts and hides the count.
        assertEquals(activity.getString(R.string.main_title_unknown), activity.textMainTitle.text)
        assertEquals(activity.getString(R.string.contact_count_unknown), activity.textRiskTitle.text)
        assertEquals(View.GONE, activity.textRiskCount.visibility)

        val now = Date()
        // The same key twice counts once, and a contact 29 days old falls outside the window, so
        // A, A, B and an old C give a count of 2.
        DataBaseManager.insertContactHistory(ContactedKey(null, now, "A", -60))
        DataBaseManager.insertContactHistory(ContactedKey(null, now, "A", -50))
        DataBaseManager.insertContactHistory(ContactedKey(null, now, "B", -60))
        DataBaseManager.insertContactHistory(ContactedKey(null, DataBaseManager.getDaysAgo(29), "C", -60))
        // Stopping and starting again makes the activity reload the status with the new rows.
        controller.stop().start()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.main_title), activity.textMainTitle.text)
        assertEquals("2", activity.textRiskTitle.text)
        assertEquals(View.VISIBLE, activity.textRiskCount.visibility)
        assertEquals(activity.getString(R.string.risk_brief_normal), activity.textRiskBrief.text)
        assertEquals(activity.getString(R.string.risk_detail_normal), activity.textRiskDetail.text)
        assertEquals(ContextCompat.getColor(activity, R.color.text_risk_low), activity.textRiskBrief.currentTextColor)
        val time = SimpleDateFormat("yyyy.MM.dd HH:mm").format(UserManager.lastUpdateDate!!)
        assertEquals(activity.getString(R.string.last_update_time, time), activity.textLastScanTime.text)

        // A contact that passes the risk table makes the status risky.
        DataBaseManager.field<COVID19Database>("db").openHelper.writableDatabase.execSQL(
            "INSERT INTO RiskMeasure (prob, minDist, maxDist, distance, minAvg, maxAvg) VALUES (-65, 0, 2, 1, -100, 0)"
        )
        // Another stop and start makes the status be read again, now with the risk row present.
        controller.stop().start()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.risk_brief_risky), activity.textRiskBrief.text)
        assertEquals(ContextCompat.getColor(activity, R.color.text_risk_medium), activity.textRiskBrief.currentTextColor)
    }

    @Test
    fun trackingOffShowsUnknownBriefAndNoUpdateTime() {
        setDevice(permission = true, bluetooth = true)
        // Tracking is stored off while the device itself allows it, so only the setting decides
        // the unknown texts.
        BluetoothServiceControl.setEnable(false)
        val activity = launch().get()
        assertEquals(activity.getString(R.string.risk_brief_unknown), activity.textRiskBrief.text)
        assertEquals(activity.getString(R.string.risk_detail_unknown), activity.textRiskDetail.text)
        assertEquals(activity.getString(R.string.last_update_time_none), activity.textLastScanTime.text)
    }

    @Test
    fun scanWithTrackingOnKeepsTheAnimationOneSecondAndDownloadsOnlyWhenDue() {
        setDevice(permission = true, bluetooth = true)
        val activity = launch().get()
        // Launching with tracking on starts the service, seen as one notification.
        assertEquals(1, notifications().size)

        // One hour ago counts as recent, so this scan is not expected to download.
        val recent = Date(Date().time - 3600 * 1000L)
        UserManager.lastDownloadDate = recent
        activity.buttonScan.performClick()
        assertFalse(activity.buttonScan.isEnabled)
        assertEquals(View.VISIBLE, activity.layoutAnimation.visibility)
        // After idling, the button stays disabled because the animation is held for one second of
        // looper time.
        ShadowLooper.idleMainLooper()
        assertFalse(activity.buttonScan.isEnabled)
        // Moving the looper clock on by one second ends the animation and re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.buttonScan.isEnabled)
        assertEquals(View.INVISIBLE, activity.layoutAnimation.visibility)
        // The pause gives a download time to show up in the stored date; an unchanged date means
        // none ran.
        Thread.sleep(300)
        assertEquals(recent, UserManager.lastDownloadDate)

        // Five hours ago is due while one hour was not, so this scan is expected to download and
        // move the stored date forward.
        UserManager.lastDownloadDate = Date(Date().time - 5 * 3600 * 1000L)
        activity.buttonScan.performClick()
        idleUntil { UserManager.lastDownloadDate!!.time > recent.time }
    }

    @Test
    fun scanWithTrackingOffAsksPermissionThenBluetoothThenStartsTracking() {
        setDevice(permission = false, bluetooth = false)
        BluetoothServiceControl.setEnable(false)
        val activity = launch().get()
        // With tracking off, a scan first asks for location with request code 1000 and stores
        // nothing yet.
        activity.buttonScan.performClick()
        assertEquals(1000, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(BluetoothServiceControl.isEnable())

        shadowOf(app).grantPermissions(LOCATION)
        // A granted answer leads to the Bluetooth enable prompt, which is asked for a result with
        // code 100.
        activity.onRequestPermissionsResult(1000, arrayOf(LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val bluetoothRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, bluetoothRequest.requestCode)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetoothRequest.intent.action)

        shadowOf(adapter).setEnabled(true)
        // Once Bluetooth is on, the setting is stored, the service is started and its notification
        // appears.
        shadowOf(activity).receiveResult(bluetoothRequest.intent, Activity.RESULT_OK, null)
        assertTrue(BluetoothServiceControl.isEnable())
        assertEquals(BluetoothService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, notifications().size)
    }

    @Test
    fun controlBroadcastStopsAndStartsTheServiceAndCancelShowsTrackingOff() {
        setDevice(permission = true, bluetooth = true)
        val activity = launch().get()
        assertEquals(1, notifications().size)
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // A false control broadcast stops the service and removes its notification; a true one
        // brings it back.
        broadcasts.sendBroadcast(Intent(ControlActivity.ACTION_BLE_CONTROL_BROADCAST).putExtra(ControlActivity.EXTRA_BLE_ENABLE, false))
        ShadowLooper.idleMainLooper()
        assertTrue(notifications().isEmpty())
        broadcasts.sendBroadcast(Intent(ControlActivity.ACTION_BLE_CONTROL_BROADCAST).putExtra(ControlActivity.EXTRA_BLE_ENABLE, true))
        ShadowLooper.idleMainLooper()
        assertEquals(1, notifications().size)

        // The stored setting is cleared first, so after the cancel broadcast the brief shows
        // tracking as unknown.
        BluetoothServiceControl.setEnable(false)
        broadcasts.sendBroadcast(Intent(ControlActivity.ACTION_BLE_SERVICE_BROADCAST_CANCEL))
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.risk_brief_unknown), activity.textRiskBrief.text)
    }

    @Test
    fun logoutItemExistsAndStaysHidden() {
        val activity = launch().get()
        // The logout entry is inflated with the menu but must stay hidden.
        val item = shadowOf(activity).optionsMenu.findItem(R.id.action_logout)
        assertNotNull(item)
        assertFalse(item.isVisible)
    }

    @Test
    fun updateCheckShowsTheUpdateTextOnlyForANewerStoreVersion() {
        // 1.0.1 is expected to count as newer than the installed version and 1.0 not; with the
        // property cleared, no toast shows either.
        for ((latest, shown) in listOf("1.0.1" to true, "1.0" to false, null to false)) {
            if (latest == null) System.clearProperty("appupdater.latestVersion") else System.setProperty("appupdater.latestVersion", latest)
            // Toasts are reset each round, so showedToast sees only the toasts from this launch.
            ShadowToast.reset()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            assertEquals(shown, ShadowToast.showedToast(app.getString(R.string.app_new_update)))
        }
    }
}
