package tw.welvivel.covid19.bluetooth

/**
 * Maps raw Android Bluetooth callback codes to constant names for logging; any code not listed
 * yields "UNKNOWN" instead of throwing.
 */
object BLEStateToString {

    fun onScanFailed(errorCode: Int) = when(errorCode) {
        1 -> "SCAN_FAILED_ALREADY_STARTED"
        2 -> "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED"
        3 -> "SCAN_FAILED_INTERNAL_ERROR"
        4 -> "SCAN_FAILED_FEATURE_UNSUPPORTED"
        5 -> "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES"
        6 -> "SCAN_FAILED_SCANNING_TOO_FREQUENTLY"
        else -> "UNKNOWN"
    }

    fun callbackType(callbackType: Int) = when(callbackType) {
        1 -> "CALLBACK_TYPE_ALL_MATCHES"
        2 -> "CALLBACK_TYPE_FIRST_MATCH"
        4 -> "CALLBACK_TYPE_MATCH_LOST"
        else -> "UNKNOWN"
    }

    fun onConnectionStateChange(state: Int) = when(state) {
        0 -> "STATE_DISCONNECTED"
        1 -> "STATE_CONNECTING"
        2 -> "STATE_CONNECTED"
        3 -> "STATE_DISCONNECTING"
        else -> "UNKNOWN"
    }

}
