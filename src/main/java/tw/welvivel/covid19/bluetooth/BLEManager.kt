/*
 * Acts as the single entry point that drives the advertiser, scanner and GATT server with a shared
 * service UUID and characteristic UUID. Every start and stop call returns silently while Bluetooth
 * is off or a restart is in progress, and calls dropped during that time are not queued.
 * restartAdapter sets the restarting flag, registers a state-change receiver and disables the
 * adapter. The receiver re-enables the adapter on STATE_OFF, then clears the flag and unregisters
 * itself on STATE_ON.
 */
package tw.welvivel.covid19.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import java.util.UUID

import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.helper.Log
import tw.welvivel.covid19.helper.RequestCode

object BLEManager {
    private const val TAG = "BLEManager"
    private val serviceUUID = UUID.fromString("000A11AB-6BA2-4857-8BD5-00434F564944")
    private val characteristicUUID = UUID.fromString("000A11AB-0000-4857-8BD5-00434F564944")

    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * The advertiser gets only the service UUID. The scanner and server get both UUIDs.
     */
    private val advertiser = BLEAdvertiser(serviceUUID)
    private val scanner = BLEScanner(serviceUUID, characteristicUUID)
    private val server = BLEServer(serviceUUID, characteristicUUID)

    /**
     * Set only by restartAdapter. It is cleared by the receiver on STATE_ON or on a failed enable.
     * While true, all four start and stop methods do nothing.
     */
    private var isRestarting: Boolean = false

    private fun BluetoothAdapter.isDisabled(): Boolean {
        return !this.isEnabled
    }

    private fun setRestarting(value: Boolean) {
        // Logs the previous value, not the new one.
        Log.e(TAG, "isRestarting $isRestarting")
        isRestarting = value
    }

    /**
     * Returns true only when it launched the enable prompt (REQUEST_ENABLE_BT, delivered to the
     * activity's onActivityResult). Returns false if Bluetooth is already on or there is no
     * adapter.
     */
    fun askTurnOnBluetoothIfNeeded(activity: Activity): Boolean {
        fun ask() {
            activity.startActivityForResult(
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    RequestCode.REQUEST_ENABLE_BT
            )
        }
        // A null adapter skips the block, so the method returns false without prompting.
        adapter?.apply {
            if (this.isDisabled()) {
                ask()
                return true
            }
        }
        return false
    }

    fun isBluetoothEnabled(): Boolean {
        return adapter?.isEnabled ?: false
    }

    fun startAdvertising() {
        if (!isBluetoothEnabled() || isRestarting) return
        // The server is started before the advertisement goes out, because the advertisement is
        // connectable.
        server.startIfNeeded()
        advertiser.startAdvertising()
    }

    fun stopAdvertising() {
        if (!isBluetoothEnabled() || isRestarting) return
        server.stop()
        advertiser.stopAdvertising()
    }

    fun startScanning(isFirstRound: Boolean = true) {
        if (!isBluetoothEnabled() || isRestarting) return
        scanner.startScanning(isFirstRound)
    }

    fun stopScanning(cancelCurrent: Boolean = false) {
        if (!isBluetoothEnabled() || isRestarting) return
        scanner.stopScanning(cancelCurrent)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) {
                return
            }

            // Int.MIN_VALUE matches no state, so a missing extra is ignored. TURNING_ON and
            // TURNING_OFF are ignored too.
            val extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
            when (extra) {
                BluetoothAdapter.STATE_OFF -> {
                    Log.e(TAG, "restartAdapter BluetoothAdapter.STATE_OFF")
                    // If enable() returns false, no STATE_ON will follow. The flag is cleared and
                    // the receiver removed here so the manager does not stay blocked.
                    if (!adapter.enable()) {
                        Log.e(TAG, "restartAdapter already enable in STATE_OFF ??")
                        setRestarting(false)
                        BaseApplication.instance.unregisterReceiver(this)
                    }
                }
                BluetoothAdapter.STATE_ON -> {
                    Log.e(TAG, "restartAdapter BluetoothAdapter.STATE_ON")
                    if (!adapter.isEnabled) {
                        Log.e(TAG, "restartAdapter still disable in STATE_ON ??")
                    }
                    // The flag is cleared even when isEnabled disagrees. That check only logs.
                    setRestarting(false)
                    BaseApplication.instance.unregisterReceiver(this)
                }
            }
        }
    }

    // Disables the adapter and turns it back on once STATE_OFF is broadcast.
    fun restartAdapter() {
        Log.e(TAG, "restartAdapter")
        // The flag is set and the receiver registered before disable(), so the STATE_OFF broadcast
        // cannot arrive before anything is listening.
        setRestarting(true)
        BaseApplication.instance.registerReceiver(
                broadcastReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        // When disable() returns false, the adapter is enabled directly and the receiver waits for
        // STATE_ON. If enable() also fails, the restart is abandoned and the state is undone.
        if (!adapter.disable()) {
            Log.e(TAG, "restartAdapter already disable")
            if (!adapter.enable()) {
                Log.e(TAG, "restartAdapter already enable ??")
                setRestarting(false)
                BaseApplication.instance.unregisterReceiver(broadcastReceiver)
            }
        }
    }
}
