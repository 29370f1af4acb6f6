/*
 * Publishes one primary GATT service whose characteristic is both readable and writable, letting
 * peers swap keys with this device. A read at offset 0 returns this device's encoded key. A
 * 17-byte write at offset 0 is split into a 16-byte key and an rssi byte, and the hash of the key
 * is stored with that rssi as a contact record. The constructor opens the server and adds the
 * service. stop only removes the service, and startIfNeeded either reopens a missing server or
 * re-adds the removed service.
 */
package tw.welvivel.covid19.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.Date
import java.util.UUID
import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.database.entity.ContactedKey
import tw.welvivel.covid19.helper.KeyStringConverter
import tw.welvivel.covid19.helper.Log
import tw.welvivel.covid19.manager.DataBaseManager
import tw.welvivel.covid19.manager.UserManager

class BLEServer(serviceUUID: UUID, characteristicUUID: UUID) {
    private val TAG = "BLEServer"

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        // Only logs; connection state is not tracked on this side.
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            Log.i(
                TAG, "onConnectionStateChange " +
                        "$device status $status newState $newState ${BLEStateToString.onConnectionStateChange(
                            newState
                        )}"
            )
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?
        ) {
            Log.i(
                TAG,
                "onCharacteristicReadRequest $device requestId $requestId characteristic ${characteristic?.uuid} offset $offset"
            )
            // Only whole reads at offset 0 are answered. If UserManager has no key, the response
            // carries a null value with success status.
            if (characteristic?.uuid == characteristicUUID && offset == 0) {
                val value = UserManager.key?.encoded
                bluetoothGattServer?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    value
                )
                Log.e(TAG, "!!!!!!!! Sent hashed ${value?.let { KeyStringConverter.getHashedBase64String(it) }}")
            } else {
                Log.e(TAG, "onCharacteristicReadRequest no return data")
                bluetoothGattServer?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_FAILURE,
                    offset,
                    byteArrayOf()
                )
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            Log.i(
                TAG,
                "onCharacteristicWriteRequest $device requestId $requestId characteristic ${characteristic?.uuid} offset $offset"
            )
            // Expected payload: 16 key bytes followed by one rssi byte
            if (characteristic?.uuid == characteristicUUID && offset == 0 && value != null && value.size == 17) {
                // Hashes the first 16 bytes with the same converter the scanner applies to the
                // value it reads.
                val hashed = KeyStringConverter.getHashedBase64String(value.slice(0..15).toByteArray())
                // The byte is signed, so 0xBF gives −65, the value the scanner sent.
                val rssi = value.last().toInt()
                Log.e(TAG, "!!!!!!!! Has been write $hashed rssi $rssi")
                DataBaseManager.insertContactHistory(ContactedKey(null, Date(), hashed, rssi))
                // Success is reported by echoing the received bytes, and only when the client
                // asked for a response.
                if (responseNeeded) {
                    bluetoothGattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        value
                    )
                }
            } else {
                // A rejected write with no response requested is dropped silently.
                if (responseNeeded) {
                    Log.e(TAG, "onCharacteristicWriteRequest unrecognized characteristicUUID")
                    bluetoothGattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        offset,
                        value
                    )
                }
            }
        }
    }

    /**
     * Read and write are both enabled to match the scanner's order of steps: read the key, then
     * write its own.
     */
    private val characteristic = BluetoothGattCharacteristic(
        characteristicUUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val service = BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val bluetoothManager =
        BaseApplication.instance.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * openGattServer can return null. startIfNeeded tries again in that case.
     */
    private var bluetoothGattServer: BluetoothGattServer? =
        bluetoothManager.openGattServer(BaseApplication.instance, gattServerCallback)
    /**
     * stop() removed the service from the open server, so the next startIfNeeded adds it again.
     */
    private var isServiceRemoved = false

    /**
     * Runs after the property initializers above, so the server is already open (or null) when the
     * service is added.
     */
    init {
        service.addCharacteristic(characteristic)
        bluetoothGattServer?.addService(service)
    }

    fun startIfNeeded() {
        // A null server is reopened and given the service. An open server only needs the service
        // re-added if stop removed it.
        if (bluetoothGattServer == null) {
            bluetoothGattServer =
                bluetoothManager.openGattServer(BaseApplication.instance, gattServerCallback)
            bluetoothGattServer?.addService(service)
        } else if (isServiceRemoved) {
            bluetoothGattServer?.addService(service)
        }
        isServiceRemoved = false
    }

    fun stop() {
        // The server stays open, so startIfNeeded takes the re-add branch instead of reopening it.
        bluetoothGattServer?.removeService(service)
        isServiceRemoved = true
    }
}
