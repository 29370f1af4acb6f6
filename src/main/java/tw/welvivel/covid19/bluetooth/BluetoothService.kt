/*
 * Runs Bluetooth LE advertising and scanning as a foreground service and repeats it every minute
 * through AlarmManager. A bound client gets the instance through LocalBinder and calls
 * subscribeToBluetoothService, which starts the service, sets autoScan, scans once, arms the alarm
 * and shows an ongoing notification. Each alarm sends EXTRA_START_BLE_SCAN back to onStartCommand,
 * which scans again and reschedules while autoScan holds. The notification's stop action sends
 * EXTRA_CANCEL_BLE_SERVICE, which tears this down and broadcasts the cancel locally.
 */
package tw.welvivel.covid19.bluetooth

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.text.SimpleDateFormat
import java.util.Date

import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.R
import tw.welvivel.covid19.activity.BluetoothServiceControl
import tw.welvivel.covid19.activity.ControlActivity
import tw.welvivel.covid19.activity.MainActivity
import tw.welvivel.covid19.helper.Log
import tw.welvivel.covid19.helper.RequestCode
import tw.welvivel.covid19.manager.InfectedKeyDownloadManager

class BluetoothService : Service() {

    inner class LocalBinder : Binder() {
        internal val service: BluetoothService
            get() = this@BluetoothService
    }

    private val localBinder = LocalBinder()

    /**
     * Comes from BaseApplication.instance because the service's own context is not attached while
     * fields initialize, so alarmManager can be looked up here.
     */
    private val context = BaseApplication.instance
    private val alarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Assigned in onCreate, so generateNotification and startScanning must run only after
     * onCreate.
     */
    private lateinit var notificationManager: NotificationManager
    /**
     * Lives only in this instance, so a newly created instance starts with it false and scans once
     * on an alarm without rescheduling.
     */
    private var autoScan = false

    companion object {
        /**
         * Shared by startForeground and notify, so each notify replaces the foreground
         * notification rather than adding another.
         */
        private const val NOTIFICATION_ID = 76767676
        private const val SCAN_INTERVAL: Long = 60000
        private const val NOTIFICATION_CHANNEL_ID = "ble_channel"

        private const val TAG = "BluetoothService"

        const val EXTRA_START_BLE_SCAN = "EXTRA_START_BLE_SERVICE"
        const val EXTRA_CANCEL_BLE_SERVICE = "EXTRA_CANCEL_BLE_SERVICE"
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate()")
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The cancel extra is checked first, so an intent carrying both extras only stops the service.
     * START_NOT_STICKY keeps the system from restarting it with a null intent, which the non-null
     * parameter could not take.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        Log.d(TAG, "onStartCommand()")

        if (intent.getBooleanExtra(EXTRA_CANCEL_BLE_SERVICE, false)) {
            Log.w(TAG, "EXTRA_CANCEL_BLE_SERVICE")

            // After disabling and tearing down, a local ACTION_BLE_SERVICE_BROADCAST_CANCEL
            // broadcast lets receivers in this app learn the service was stopped.
            BluetoothServiceControl.setEnable(false)
            unsubscribeToBluetoothService()

            val bleServiceBroadcast = Intent(ControlActivity.ACTION_BLE_SERVICE_BROADCAST_CANCEL)
            LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(bleServiceBroadcast)

        } else if (intent.getBooleanExtra(EXTRA_START_BLE_SCAN, false)) {
            startScanning()
            // After stopAutoScanning, a late alarm still scans once, but the chain of alarms ends
            // here.
            if (autoScan) {
                scheduleNextScanning()
            }
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "onBind()")
        return localBinder
    }

    override fun onRebind(intent: Intent) {
        Log.d(TAG, "onRebind()")
        super.onRebind(intent)
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.d(TAG, "onUnbind()")
        return true
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy()")
    }

    /**
     * startService makes this a started service, so it keeps running after clients unbind;
     * startForeground then attaches the ongoing notification.
     */
    fun subscribeToBluetoothService() {
        Log.d(TAG, "subscribeToBluetoothService()")

        val intent = Intent(applicationContext, BluetoothService::class.java)
        startService(intent)

        startAutoScanning()

        startForeground(NOTIFICATION_ID, generateNotification())
    }

    fun unsubscribeToBluetoothService() {
        Log.d(TAG, "unsubscribeToBluetoothService()")

        stopAutoScanning()
        stopForeground(true)
        stopSelf()
    }

    private fun generateNotification(): Notification {
        Log.d(TAG, "generateNotification()")

        // The body embeds the build time, and startScanning rebuilds the notification on each scan
        // with Bluetooth on, so the time shows the latest such scan.
        val subject = getString(R.string.service_notification_title)
        val body = getString(
            R.string.service_notification_message,
            SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Date())
        )

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.service_notification_title),
                importance
            )
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }

        val bigTextStyle = NotificationCompat.BigTextStyle()
            .setBigContentTitle(subject)
            .bigText(body)

        val mainActivityIntent = Intent(this, MainActivity::class.java)
        val endServiceIntent = Intent(this, BluetoothService::class.java)
            .putExtra(EXTRA_CANCEL_BLE_SERVICE, true)

        // Distinct request codes keep these pending intents apart.
        val pendingMainActivityIntent =
            PendingIntent.getActivity(this, RequestCode.REQUEST_INTENT_LAUNCH_APP, mainActivityIntent, 0)

        val pendingEndServiceIntent =
            PendingIntent.getService(
                this,
                RequestCode.REQUEST_INTENT_CANCEL_BLE_SERVICE,
                endServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        return NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setStyle(bigTextStyle)
            .setContentTitle(subject)
            .setContentText(body)
            .setColor(ContextCompat.getColor(applicationContext, R.color.primary))
            .setSmallIcon(R.drawable.ic_notification)
            .setDefaults(Notification.DEFAULT_ALL)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(
                R.drawable.ic_launch, getString(R.string.launch_activity),
                pendingMainActivityIntent)
            .addAction(
                R.drawable.ic_cancel, getString(R.string.stop_ble_service),
                pendingEndServiceIntent)
            .build()
    }

    private fun startAutoScanning() {
        autoScan = true
        startScanning()
        scheduleNextScanning()
    }

    /**
     * Clearing autoScan stops onStartCommand from rescheduling; the alarm is cancelled through a
     * pending intent with the same request code and intent.
     */
    private fun stopAutoScanning() {
        autoScan = false
        stopScanning()
        alarmManager.cancel(pendingIntent)
    }

    private fun startScanning() {
        Log.d(TAG, "startScan <- service")

        // Advertising and scanning are requested even when Bluetooth is off; only the refresh and
        // key download below wait for it being on.
        BLEManager.startAdvertising()
        BLEManager.startScanning()

        // Bluetooth is enabled
        if (BLEManager.isBluetoothEnabled()) {

            // Update notification
            notificationManager.notify(NOTIFICATION_ID, generateNotification())
            // check and download it if needed
            InfectedKeyDownloadManager.downloadKeyListIfNeeded()
        }
    }

    private fun stopScanning() {
        Log.d(TAG, "stopScan <- service")

        BLEManager.stopAdvertising()
        BLEManager.stopScanning(true)
    }

    /**
     * On API 23 and later the alarm fires exactly even in Doze; older versions use set. With
     * elapsedRealtime at 1,000,000 ms the alarm falls at 1,060,000 ms and wakes the device.
     */
    private fun scheduleNextScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SCAN_INTERVAL,
                pendingIntent
            )
        } else {
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SCAN_INTERVAL,
                pendingIntent
            )
        }
    }

    /**
     * Built anew on each access with the same request code and EXTRA_START_BLE_SCAN intent;
     * FLAG_CANCEL_CURRENT cancels any existing matching pending intent first.
     */
    private val pendingIntent: PendingIntent
        get() {
            val intent = Intent(context, BluetoothService::class.java)
                .putExtra(EXTRA_START_BLE_SCAN, true)

            return PendingIntent.getService(context, RequestCode.REQUEST_INTENT_START_BLE_SCAN, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        }
}
