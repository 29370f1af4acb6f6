/*
 * Broadcasts a Bluetooth LE advertisement that carries one service UUID so nearby scanners can
 * find this device. The settings, payload and callback are built once in init and reused by every
 * start and stop. The same callback object goes to both calls, because the platform uses it to
 * identify which advertisement to stop. The advertiser handle is refetched whenever it is null,
 * and start and stop do nothing while no handle can be obtained.
 */
package tw.welvivel.covid19.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.ParcelUuid

import java.util.UUID

import tw.welvivel.covid19.helper.Log

class BLEAdvertiser constructor(serviceUUID: UUID) {
    private val TAG = BLEAdvertiser::class.java.simpleName
    private val pUuid = ParcelUuid(serviceUUID)

    private var advertiser: BluetoothLeAdvertiser? = BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser
    private val advertiseCallback: AdvertiseCallback
    private val advertiseSettings: AdvertiseSettings
    private val advertiseData: AdvertiseData

    /**
     * Returns the cached handle, or asks the adapter again if it is null, so a handle that was
     * missing at construction can still be picked up later.
     */
    private fun getAdvertiser(): BluetoothLeAdvertiser? {
        if (advertiser == null)
            advertiser = BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser
        return advertiser
    }

    fun startAdvertising() {
        Log.i(TAG, "Start advertising")
        getAdvertiser()?.startAdvertising(advertiseSettings, advertiseData, advertiseCallback)
    }

    fun stopAdvertising() {
        Log.i(TAG, "Stop advertising")
        getAdvertiser()?.stopAdvertising(advertiseCallback)
    }

    init {
        advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                super.onStartSuccess(settingsInEffect)
                Log.i(TAG, "onStartSuccess $settingsInEffect")
            }

            // The error code is only mapped to a readable name for the log. There is no retry, so
            // advertising stays stopped until startAdvertising is called again.
            override fun onStartFailure(errorCode: Int) {
                super.onStartFailure(errorCode)
                val errorCodeStr = when (errorCode) {
                    AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "ADVERTISE_FAILED_DATA_TOO_LARGE"
                    AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS"
                    AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "ADVERTISE_FAILED_ALREADY_STARTED"
                    AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "ADVERTISE_FAILED_INTERNAL_ERROR"
                    AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "ADVERTISE_FAILED_FEATURE_UNSUPPORTED"
                    else -> "UNKNOWN"
                }
                Log.e(TAG, "onStartFailure $errorCode $errorCodeStr")
            }
        }

        // Connectable lets scanners open a connection after discovery. Timeout 0 keeps advertising
        // until stopAdvertising is called. Low-power mode uses the longest advertising interval.
        advertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build()

        // The device name is left out to keep within the 31-byte legacy payload. A 128-bit service
        // UUID entry takes 18 bytes and the tx power entry takes 3.
        advertiseData = AdvertiseData.Builder()
                .addServiceUuid(pUuid)
                .setIncludeTxPowerLevel(true)
                .setIncludeDeviceName(false)
                .build()
    }
}
