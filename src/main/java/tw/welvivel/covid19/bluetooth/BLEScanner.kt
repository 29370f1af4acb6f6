/*
 * Finds nearby peers and swaps keys with them over GATT, one connection at a time. Each cycle runs
 * a 5 s scan filtered on the service UUID, asks BLEManager to stop, and 1 s later runs a second 5
 * s scan filtered on Apple manufacturer data. Scan results above the signal threshold are queued
 * with their rssi. tryConnectNext connects to the head of the queue, and the gatt callbacks read
 * the peer's characteristic and store its hashed value with the rssi. They then write this
 * device's key and the rssi byte back and disconnect. The isConnecting flag, currentConnectingGatt
 * with its 20 s timeout, the queue and the rssi map together keep exactly one gatt active and move
 * on to the next device when it ends.
 */
package tw.welvivel.covid19.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.ParcelUuid
import java.util.Date
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.database.entity.ContactedKey
import tw.welvivel.covid19.helper.KeyStringConverter
import tw.welvivel.covid19.helper.Log
import tw.welvivel.covid19.manager.DataBaseManager
import tw.welvivel.covid19.manager.UserManager

class BLEScanner(serviceUUID: UUID, characteristicUUID: UUID) {
    private val TAG = "BLEScanner"

    // BLE
    private var scanner: BluetoothLeScanner? =
        BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner

    /**
     * The adapter's scanner can be null, for example while Bluetooth is off, so each use looks it
     * up again until one is found.
     */
    private fun getScanner(): BluetoothLeScanner? {
        if (scanner == null) {
            scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        }
        return scanner
    }

    private val handler = Handler()
    /**
     * Each scan window lasts 5 s. After the first window a 1 s pause comes before the second
     * round.
     */
    private val scanPeriod: Long = 5000L
    private val scanMaxRetryCount = 10
    /**
     * Counts consecutive scan failures. It is reset on any scan result, so only an unbroken run of
     * failures reaches the limit.
     */
    private var scanRetryCount = 0
    private val cancelHandler = Handler()
    /**
     * A connection that has not ended within 20 s is cut off. The currentConnectingGatt setter
     * re-arms this timer on every assignment.
     */
    private val connectTimeoutTime: Long = 20000L

    /**
     * Setting this to false is what ends a connection: it disconnects and closes the current gatt
     * and starts the next queued device. Every path that finishes a connection must clear it.
     */
    private var isConnecting = false
        set(value) {
            Log.e(TAG, "isConnecting = $value")
            field = value
            if (!value) {
                disconnectCurrent()
                tryConnectNext()
            }
        }

    private var currentConnectingGatt: BluetoothGatt? = null
        set(value) {
            field = value
            // Drops the timer of the previous gatt so it cannot fire against the new connection.
            cancelHandler.removeCallbacksAndMessages(null)
            cancelHandler.postDelayed({
                Log.e(TAG, "connect timeout")
                isConnecting = false
            }, connectTimeoutTime)
        }

    private fun disconnectCurrent() {
        // disconnect is only attempted while the adapter is enabled; close below runs either way.
        if (BLEManager.isBluetoothEnabled()) {
            currentConnectingGatt?.disconnect()
        }
        // A gatt cut off while connecting, or with Bluetooth off, gets no disconnect callback to
        // close it, so its client slot and its rssi entry are released here.
        currentConnectingGatt?.close()
        // This has to run before the null assignment, because the map is keyed by the gatt object
        // itself.
        rssi.remove(currentConnectingGatt)
        currentConnectingGatt = null
        // Assigning null on the line above re-arms the timeout through the setter. Without this
        // removal, a stray timeout would clear isConnecting 20 s later and cut off whatever
        // connection is running then.
        cancelHandler.removeCallbacksAndMessages(null)
    }

    @Synchronized
    private fun tryConnectNext() {
        Log.i(
            TAG,
            "tryConnectNext isConnecting $isConnecting devicesWaitForConnect ${devicesWaitForConnect.size} $devicesWaitForConnect"
        )
        // Only one gatt connection runs at a time. The flag is set before connectGatt so a
        // callback arriving meanwhile cannot start a second one. Scan results (main thread) and
        // gatt callbacks (binder threads) both come here, hence the lock and the concurrent queue.
        if (!isConnecting && BLEManager.isBluetoothEnabled()) {
            devicesWaitForConnect.poll()?.let {
                Log.i(TAG, "try connectGatt ${it.first}")
                // Setting true triggers nothing in the setter; only false disconnects and
                // advances. If connectGatt returns null, only the 20 s timeout clears the flag.
                isConnecting = true
                val gatt = it.first.connectGatt(BaseApplication.instance, false, gattCallback)
                currentConnectingGatt = gatt
                // The rssi from the scan result is kept per gatt. onCharacteristicRead stores it,
                // and a status-133 retry re-queues it.
                rssi[gatt] = it.second
            }
        }
    }

    /**
     * A first round clears the per-cycle sets, so devices met in earlier cycles are connected
     * again. The second round keeps devicesMeet, so a device already queued in the first round is
     * not queued twice.
     */
    fun startScanning(isFirstRound: Boolean) {
        Log.d(TAG, "startScan isFirstRound $isFirstRound")
        if (isFirstRound) {
            devicesMeet.clear()
            devicesWaitForConnect.clear()
        }
        getScanner()?.startScan(
            if (isFirstRound) serviceFilter else appleFilter,
            scanSettings,
            scanCallback
        )
        // This ends both rounds, but only the first round schedules a follow-up scan.
        handler.postDelayed({
            Log.d(TAG, "stopScan <- handler")
            BLEManager.stopScanning()
            if (isFirstRound) {
                handler.postDelayed({
                    BLEManager.startScanning(false)
                }, 1000)
            }
        }, scanPeriod)
    }

    /**
     * Clearing isConnecting disconnects and closes the current gatt. The queue is emptied first, so
     * the setter's tryConnectNext finds nothing to start.
     */
    fun stopScanning(cancelCurrent: Boolean) {
        if (cancelCurrent) {
            Log.e(TAG, "stopScan -> cancelCurrent")
            devicesMeet.clear()
            devicesWaitForConnect.clear()
            isConnecting = false
        }
        // The scan stops whether or not the current connection was cancelled.
        getScanner()?.stopScan(scanCallback)
    }

    /**
     * Devices already queued in this cycle. A status-133 retry bypasses this set by adding
     * straight to the queue.
     */
    private val devicesMeet = mutableSetOf<BluetoothDevice>()
    private val devicesWaitForConnect: Queue<Pair<BluetoothDevice, Int>> = ConcurrentLinkedQueue()
    /**
     * Devices that have had one retry after status 133. A successful connect or a second 133
     * removes the entry, so each failure run gets a single retry.
     */
    private val devicesTryToReconnect: MutableSet<BluetoothDevice> = mutableSetOf()

    /**
     * Scan rssi per live gatt. Entries are removed after a successful read, on disconnect, and in
     * disconnectCurrent.
     */
    private val rssi: HashMap<BluetoothGatt, Int> = hashMapOf()

    /**
     * A connection moves through a chain of callbacks: connected → discoverServices →
     * onServicesDiscovered → readCharacteristic → onCharacteristicRead → writeCharacteristic →
     * onCharacteristicWrite → disconnect. Every failure step calls disconnect, so each path ends
     * in STATE_DISCONNECTED, which closes the gatt and starts the next device.
     */
    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.i(
                TAG,
                "onConnectionStateChange ${gatt?.device} status $status newState $newState ${BLEStateToString.onConnectionStateChange(
                    newState
                )}"
            )
            when (newState) {
                BluetoothProfile.STATE_CONNECTING -> {
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    gatt ?: return
                    devicesTryToReconnect.remove(gatt.device)
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                    if (!gatt.discoverServices()) {
                        Log.e(TAG, "cannot discoverServices")
                        gatt.disconnect()
                    }
                }
                BluetoothProfile.STATE_DISCONNECTING -> {
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    gatt ?: return
                    // Example: on the first 133, the device is re-queued with its stored rssi (0
                    // if none) and marked. If it connects and fails with 133 again, it is unmarked
                    // and dropped.
                    if (status == 133) {
                        val device = gatt.device
                        if (!devicesTryToReconnect.contains(device)) {
                            Log.e(TAG, "get 133, try reconnect later")
                            devicesTryToReconnect.add(device)
                            devicesWaitForConnect.add(
                                Pair(
                                    device,
                                    rssi[gatt] ?: 0
                                )
                            )
                        } else {
                            Log.e(TAG, "get 133 again, skip this device")
                            devicesTryToReconnect.remove(device)
                        }
                    }
                    rssi.remove(gatt)
                    gatt.close()
                    // This goes last because the setter immediately connects the next device. A
                    // late callback of an earlier gatt leaves the current connection alone.
                    if (gatt == currentConnectingGatt) isConnecting = false
                }
                else -> {
                    // Any other state is treated as unusable and disconnected.
                    gatt?.disconnect()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            Log.i(TAG, "onServicesDiscovered ${gatt?.device} status $status")
            gatt ?: return
            // A missing service or characteristic, or a read that cannot start, ends the
            // connection through disconnect.
            gatt.getService(serviceUUID)?.let { bluetoothGattService ->
                Log.i(TAG, "onServicesDiscovered service ${bluetoothGattService.uuid}")
                val characteristic = bluetoothGattService.getCharacteristic(characteristicUUID)
                characteristic?.let {
                    if (!gatt.readCharacteristic(it)) {
                        Log.e(TAG, "cannot readCharacteristic")
                        gatt.disconnect()
                    }
                } ?: run {
                    Log.e(TAG, "cannot getCharacteristic")
                    gatt.disconnect()
                    return
                }
            } ?: run {
                Log.e(TAG, "cannot getService")
                gatt.disconnect()
                return
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.i(
                TAG,
                "onCharacteristicRead ${gatt?.device} characteristic ${characteristic?.uuid} status $status"
            )
            gatt ?: return
            characteristic ?: run {
                Log.e(TAG, "no characteristic")
                gatt.disconnect()
                return
            }
            val value = characteristic.value ?: run {
                Log.e(TAG, "no characteristic.value")
                gatt.disconnect()
                return
            }
            // This local val hides the rssi map, which is why the map has to be reached through
            // this@BLEScanner below.
            val rssi = rssi[gatt] ?: run {
                Log.e(TAG, "no rssi record")
                gatt.disconnect()
                return
            }
            // Only the hash of the peer's value is stored, not the raw bytes.
            val hashed: String = KeyStringConverter.getHashedBase64String(value)
            DataBaseManager.insertContactHistory(ContactedKey(null, Date(), hashed, rssi))
            Log.e(TAG, "!!!!!!!! Get hashed ${hashed} rssi $rssi")
            // The entry is no longer needed once the record is stored. The later disconnect
            // removal then finds nothing.
            this@BLEScanner.rssi.remove(gatt)
            // Write to remote peripheral
            val keyData = UserManager.key?.encoded
            if (keyData == null) {
                Log.e(TAG, "no user key, no data to write")
                gatt.disconnect()
                return
            }
            // The peer's server accepts only 17 bytes, so this matches only when the key encodes
            // to 16 bytes. Example: rssi −65 becomes byte 0xBF, which the server reads back as
            // −65.
            characteristic.value = keyData + rssi.toByte()
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            if (!gatt.writeCharacteristic(characteristic)) {
                Log.e(TAG, "!!!!!!!! Write characteristic failed")
                gatt.disconnect()
                return
            }
            Log.e(TAG, "!!!!!!!! Write hashed ${KeyStringConverter.getHashedBase64String(keyData)} rssi $rssi")
        }


        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            Log.e(
                TAG,
                "!!!!!!!! onCharacteristicWrite ${gatt?.device} characteristic ${characteristic?.uuid} status $status"
            )
            // Whatever the write status, the connection ends here, which leads to
            // STATE_DISCONNECTED and the next queued device.
            gatt?.disconnect()
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            Log.d(TAG, "onScanResult result $result")
            scanRetryCount = 0
            result?.let {
                val device = it.device
                if (!devicesMeet.contains(device)) {
                    // Example: a device seen at −65 dBm is queued, one at −75 is ignored. An
                    // ignored device is not added to devicesMeet, so a closer sighting later in
                    // the cycle can still queue it.
                    if (it.rssi > -70) {
                        Log.i(TAG, "onScanResult add new device $device")
                        devicesMeet.add(device)
                        devicesWaitForConnect.add(Pair(device, it.rssi))
                        tryConnectNext()
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.e(TAG, "onScanFailed $errorCode ${BLEStateToString.onScanFailed(errorCode)}")
            when (errorCode) {
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                    BLEManager.restartAdapter()
                    scanRetryCount = 0
                }
                else -> {
                    // Up to 10 immediate restarts are made. After the tenth consecutive failure
                    // the count resets and no further restart is requested from here.
                    if (scanRetryCount < scanMaxRetryCount) {
                        scanRetryCount += 1
                        BLEManager.startScanning()
                    } else {
                        scanRetryCount = 0
                    }
                }
            }
        }
    }

    /**
     * Used in the first round, so only peers advertising this service are matched.
     */
    private val serviceFilter = listOf(
        ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUUID))
            .build()
    )

    // 76 is Apple's Bluetooth company identifier
    private val appleFilter =
        listOf(ScanFilter.Builder().setManufacturerData(76, byteArrayOf()).build())

    /**
     * Low-latency mode is used, since each scan window is only 5 s.
     */
    private val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
}
