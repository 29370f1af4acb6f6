/*
 * Turns Android Bluetooth LE integer codes into their constant names for logging: scan failure
 * codes, scan callback types and profile connection states. Each function is a when over the
 * framework constants, and any value not listed falls through to "UNKNOWN" instead of throwing.
 */
package tw.welvivel.covid19.bluetooth

import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings

object BLEStateToString {

    /**
     * Takes the error code passed to ScanCallback.onScanFailed: SCAN_FAILED_ALREADY_STARTED yields
     * "SCAN_FAILED_ALREADY_STARTED", while an unlisted code yields "UNKNOWN".
     */
    fun onScanFailed(errorCode: Int) = when(errorCode) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "SCAN_FAILED_ALREADY_STARTED"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "SCAN_FAILED_INTERNAL_ERROR"
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "SCAN_FAILED_FEATURE_UNSUPPORTED"
        ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES"
        ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "SCAN_FAILED_SCANNING_TOO_FREQUENTLY"
        else -> "UNKNOWN"
    }

    fun callbackType(callbackType: Int) = when(callbackType) {
        ScanSettings.CALLBACK_TYPE_ALL_MATCHES -> "CALLBACK_TYPE_ALL_MATCHES"
        ScanSettings.CALLBACK_TYPE_FIRST_MATCH -> "CALLBACK_TYPE_FIRST_MATCH"
        ScanSettings.CALLBACK_TYPE_MATCH_LOST -> "CALLBACK_TYPE_MATCH_LOST"
        else -> "UNKNOWN"
    }

    fun onConnectionStateChange(state: Int) = when(state) {
        BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
        BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING"
        BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED"
        BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
        else -> "UNKNOWN"
    }

}
