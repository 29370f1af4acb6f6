/*
 * Integer codes that tell activity, permission and intent results apart when they come back.
 */
package tw.welvivel.covid19.helper

object RequestCode {
    const val REQUEST_ENABLE_BT = 100
    const val REQUEST_PERMISSION_LOCATION = 1000
    const val REQUEST_INTENT_LAUNCH_APP = 2000
    const val REQUEST_INTENT_CANCEL_BLE_SERVICE = 2001
    const val REQUEST_INTENT_START_BLE_SCAN = 2002
}
