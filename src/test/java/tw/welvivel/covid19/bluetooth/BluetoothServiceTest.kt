/*
 * Robolectric tests of BluetoothService with tracking switched on. Setup grants permission, turns
 * Bluetooth on, enables the service and marks a download as just done. startService lets
 * MainActivity start and bind the service, then binds once more to get the instance through
 * LocalBinder. One test follows a scan cycle and the alarm that starts the next one; the other
 * fires the notification's stop action and checks that everything is torn down and the cancel
 * broadcast is sent.
 */
package tw.welvivel.covid19.bluetooth

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import java.util.Date
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tw.welvivel.covid19.R
import tw.welvivel.covid19.activity.BluetoothServiceControl
import tw.welvivel.covid19.activity.ControlActivity
import tw.welvivel.covid19.activity.MainActivity
import tw.welvivel.covid19.adapter
import tw.welvivel.covid19.app
import tw.welvivel.covid19.resetApp
import tw.welvivel.covid19.idleUntil
import tw.welvivel.covid19.manager.UserManager
import tw.welvivel.covid19.setDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothServiceTest {
    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun trackingOn() {
        resetApp()
        setDevice(permission = true, bluetooth = true)
        BluetoothServiceControl.setEnable(true)
        // With a fresh date set here, the first test can clear it later and see the alarm path
        // start a download.
        UserManager.lastDownloadDate = Date()
    }

    /** Launches the main screen, which binds and subscribes the service, and binds it too. */
    private fun startService(): BluetoothService {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var service: BluetoothService? = null
        // BIND_AUTO_CREATE creates the service if needed. Robolectric delivers onServiceConnected
        // through the main looper, hence the idle before the result is read.
        app.bindService(Intent(app, BluetoothService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                service = (binder as BluetoothService.LocalBinder).service
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        ShadowLooper.idleMainLooper()
        // The !! fails the test if the binder never arrived.
        return service!!
    }

    @Test
    fun subscribingStartsForegroundAdvertisesScansAndAlarmScansAgain() {
        // Taken before the start so the alarm's trigger time can be bounded from both sides.
        val start = SystemClock.elapsedRealtime()
        val service = startService()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(app.getString(R.string.service_notification_title), shadowOf(notification).contentTitle)
        assertEquals(
            listOf(app.getString(R.string.launch_activity), app.getString(R.string.stop_ble_service)),
            notification.actions.map { it.title.toString() }
        )
        // Exactly one advertisement and one scan callback show that advertising and scanning
        // started once, although both MainActivity and this helper bind the service.
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // The alarm is set 60 s after scheduling: its trigger time lies between start + 60000 and
        // now + 60000 in elapsed-realtime ms.
        assertTrue(alarm.triggerAtTime in start + 60000..SystemClock.elapsedRealtime() + 60000)

        // The scan round and the second one end within 12 s; the alarm scans again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // No callback left means scanning stopped by its own timers, with no stop call from the
        // test.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        // Clearing notifications and the download date first lets the effects of the alarm intent
        // be counted alone: one new scan, one notification, one alarm set again, and a download.
        notificationManager.cancelAll()
        UserManager.lastDownloadDate = null
        // The alarm's PendingIntent is replayed into onStartCommand directly, as the system would
        // deliver it when the alarm fires.
        service.onStartCommand(shadowOf(alarm.operation).savedIntent, 0, 1)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        assertEquals(1, shadowOf(notificationManager).size())
        assertNotNull(shadowOf(alarmManager).scheduledAlarms.singleOrNull())
        idleUntil { UserManager.lastDownloadDate != null }
    }

    @Test
    fun stopActionTurnsTrackingOffStopsEverythingAndBroadcastsCancel() {
        var cancelled = false
        // Registering before the service starts means the cancel broadcast can't be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                cancelled = true
            }
        }, IntentFilter(ControlActivity.ACTION_BLE_SERVICE_BROADCAST_CANCEL))
        val service = startService()
        // actions[1] is the stop action; index 0 opens the app, as the titles in the first test
        // show.
        val stop = shadowOf(service).lastForegroundNotification.actions[1].actionIntent
        service.onStartCommand(shadowOf(stop).savedIntent, 0, 1)
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the checks read the flag.
        ShadowLooper.idleMainLooper()

        assertFalse(BluetoothServiceControl.isEnable())
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertNull(shadowOf(notificationManager).getNotification(76767676))
        // isStoppedBySelf shows the service called stopSelf itself and was not stopped from
        // outside.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(cancelled)
    }
}
