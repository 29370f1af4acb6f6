/*
 * Robolectric tests of BLEManager's key exchange in both roles. As a scanner it connects to peers
 * found by service UUID, reads their key, stores a contact and writes back its own key with the
 * RSSI. As an advertiser its GATT server answers reads with our key and stores well-formed writes.
 * The peer side is built by hand from shadow GATT objects. BLEManager is shared by all tests, so
 * setup clears the database and stops its scans and connection first. Contacts are compared as
 * hashed peer key plus RSSI.
 */
package tw.welvivel.covid19.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import java.time.Duration
import java.util.UUID
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tw.welvivel.covid19.adapter
import tw.welvivel.covid19.app
import tw.welvivel.covid19.contacts
import tw.welvivel.covid19.field
import tw.welvivel.covid19.helper.KeyStringConverter
import tw.welvivel.covid19.manager.DataBaseManager
import tw.welvivel.covid19.manager.UserManager
import tw.welvivel.covid19.setDevice

@RunWith(RobolectricTestRunner::class)
class KeyExchangeTest {
    /**
     * The key characteristic's UUID differs from the service UUID only in its second group.
     */
    private val serviceUUID = UUID.fromString("000A11AB-6BA2-4857-8BD5-00434F564944")
    private val keyUUID = UUID.fromString("000A11AB-0000-4857-8BD5-00434F564944")
    /**
     * The bytes 0 to 15, used as the peer's 16-byte key.
     */
    private val peerKey = ByteArray(16) { it.toByte() }

    @Before
    fun bluetoothOn() {
        setDevice(permission = true, bluetooth = true)
        DataBaseManager.clearAllData()
        // BLEManager outlives each test: end the last test's scans and connection.
        BLEManager.stopScanning(true)
    }

    private fun scans() = shadowOf(adapter.bluetoothLeScanner).activeScans

    /**
     * Feeds a result to the callback as if the device at that address was seen with this RSSI.
     */
    private fun ScanCallback.found(address: String, rssi: Int) =
        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(address), null, rssi, 0))

    /**
     * Each connectGatt call on a device adds one BluetoothGatt here, so the list size counts
     * connection attempts.
     */
    private fun gatts(address: String): List<BluetoothGatt> = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts

    /**
     * Advancing the main looper's clock runs delayed work such as the switch between scan rounds
     * and the connection timeout.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun scanningExchangesKeysWithAPeerPhone() {
        BLEManager.startScanning()
        val scan = scans().single()
        // The first round filters on the service UUID.
        assertEquals(ParcelUuid(serviceUUID), scan.scanFilters().single().serviceUuid)
        scan.scanCallback()!!.found("AA:BB:CC:DD:EE:01", -60)

        // The peer phone: its service holds its key.
        val gatt = gatts("AA:BB:CC:DD:EE:01").single()
        val characteristic = BluetoothGattCharacteristic(keyUUID, PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ or PERMISSION_WRITE)
        characteristic.value = peerKey
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) })
        // notifyConnection drives the connect, the discovery and the read. The exchange finishes
        // without idling, so the checks follow at once.
        shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:01")

        assertEquals(listOf("${KeyStringConverter.getHashedBase64String(peerKey)} -60"), contacts())
        // The write back is our 16-byte key followed by one byte of the RSSI: -60 as a signed
        // byte, 17 bytes in all. The server test below expects the same form.
        assertArrayEquals(UserManager.key!!.encoded + (-60).toByte(), shadowOf(gatt).latestWrittenBytes)
        assertTrue(shadowOf(gatt).isClosed)

        // After 5 s the round on manufacturer 76.
        idleFor(6)
        // After the switch, the single active scan filters by manufacturer id instead of the
        // service UUID.
        assertEquals(76, scans().single().scanFilters().single().manufacturerId)
    }

    @Test
    fun onlyStrongNewDevicesAreQueuedOneConnectionAtATimeWithTimeoutAnd133RetriedOnce() {
        BLEManager.startScanning()
        val callback = scans().single().scanCallback()!!
        callback.found("AA:BB:CC:DD:EE:0A", -70)
        callback.found("AA:BB:CC:DD:EE:0B", -69)
        callback.found("AA:BB:CC:DD:EE:0C", -50)
        callback.found("AA:BB:CC:DD:EE:0B", -40)
        // -70 is dropped and -69 kept, so the RSSI cutoff lies between them. The second sighting
        // of 0B at -40 is ignored as already known. 0C waits because a connection is open. That
        // gives 0, 1, 0.
        assertEquals(listOf(0, 1, 0), listOf("0A", "0B", "0C").map { gatts("AA:BB:CC:DD:EE:$it").size })

        // B never answers: dropped after 20 s, then C.
        idleFor(19)
        // At 19 s, C still waits. One more second reaches the 20 s timeout, and C is connected.
        assertTrue(gatts("AA:BB:CC:DD:EE:0C").isEmpty())
        idleFor(1)
        val first = gatts("AA:BB:CC:DD:EE:0C").single()
        // B is released at its timeout, and its late disconnect leaves C's connection alone.
        val b = gatts("AA:BB:CC:DD:EE:0B").single()
        assertTrue(shadowOf(b).isClosed)
        // B's disconnect arrives after C's connection has started and must not close C's gatt, so
        // the callback has to tell the connections apart.
        shadowOf(b).gattCallback.onConnectionStateChange(b, 0, BluetoothProfile.STATE_DISCONNECTED)
        assertFalse(shadowOf(first).isClosed)

        shadowOf(first).gattCallback.onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED)
        val second = gatts("AA:BB:CC:DD:EE:0C").last()
        // Status 133 on disconnect gives C one new connectGatt. The second 133 gives none, so the
        // list size goes 1, 2, 2.
        assertEquals(2, gatts("AA:BB:CC:DD:EE:0C").size)
        shadowOf(second).gattCallback.onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(2, gatts("AA:BB:CC:DD:EE:0C").size)
    }

    @Test
    fun scanFailuresRetryTenTimesAndRegistrationFailureRestartsTheAdapter() {
        BLEManager.startScanning()
        val callback = scans().single().scanCallback()!!
        repeat(11) { callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR) }
        // One first scan plus ten retries makes 11. The eleventh failure is not retried.
        assertEquals(11, scans().size)

        // A registration failure turns the adapter off. A startScanning while it is off starts
        // nothing, so the count stays 11.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        assertFalse(adapter.isEnabled)
        BLEManager.startScanning()
        assertEquals(11, scans().size)
        // The STATE_OFF broadcast makes the app enable the adapter again. After STATE_ON, scanning
        // works and the count reaches 12.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        ShadowLooper.idleMainLooper()
        assertTrue(adapter.isEnabled)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        ShadowLooper.idleMainLooper()
        BLEManager.startScanning()
        assertEquals(12, scans().size)
    }

    @Test
    fun advertisingServerAnswersReadsWithOurKeyAndStores17ByteWrites() {
        BLEManager.startAdvertising()
        assertEquals(listOf(ParcelUuid(serviceUUID)), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
        // field is the test helper that reaches BLEManager's server and its GATT server by name.
        val server = BLEManager.field<BLEServer>("server").field<BluetoothGattServer>("bluetoothGattServer")
        // Advertising off, then on twice (as the alarm does): the key service is offered again, once.
        BLEManager.stopAdvertising()
        assertTrue(server.services.isEmpty())
        repeat(2) { BLEManager.startAdvertising() }
        // Starting twice in a row must leave the service on the server only once.
        assertEquals(listOf(serviceUUID), server.services.map { it.uuid })
        val callback = shadowOf(server).gattServerCallback
        val peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        val characteristic = BluetoothGattCharacteristic(keyUUID, PROPERTY_READ or PROPERTY_WRITE, PERMISSION_READ or PERMISSION_WRITE)

        // A read at offset 0 is answered with our raw key bytes.
        callback.onCharacteristicReadRequest(peer, 1, 0, characteristic)
        assertArrayEquals(UserManager.key!!.encoded, shadowOf(server).responses.last())
        // A 17-byte write is key plus RSSI byte: 0xBF as a signed byte is -65, the RSSI the
        // contact shows.
        callback.onCharacteristicWriteRequest(peer, 2, characteristic, false, true, 0, peerKey + 0xBF.toByte())
        assertEquals(listOf("${KeyStringConverter.getHashedBase64String(peerKey)} -65"), contacts())
        // One response for each request so far, the read and the write.
        assertEquals(2, shadowOf(server).responses.size)

        // Anything else: GATT_FAILURE, nothing stored.
        callback.onCharacteristicReadRequest(peer, 3, 1, characteristic)
        callback.onCharacteristicWriteRequest(peer, 4, characteristic, false, true, 0, peerKey)
        callback.onCharacteristicWriteRequest(peer, 5, BluetoothGattCharacteristic(serviceUUID, 0, 0), false, true, 0, peerKey + 1)
        // Still one contact: the offset-1 read, the 16-byte write without the RSSI byte and the
        // write to a characteristic carrying the service UUID all left it unchanged.
        assertEquals(1, contacts().size)
    }
}
