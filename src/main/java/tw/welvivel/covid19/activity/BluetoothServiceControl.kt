/*
 * Stores the user's on/off choice for the Bluetooth service in private shared preferences, and
 * reports it as enabled only when fine-location permission is granted and Bluetooth is on as well.
 */
package tw.welvivel.covid19.activity

import android.Manifest
import android.content.Context
import androidx.core.content.edit
import pub.devrel.easypermissions.EasyPermissions
import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.bluetooth.BLEManager

object BluetoothServiceControl {
    /**
     * Read when the object initialises, so it must not be touched before BaseApplication.onCreate
     * has set instance.
     */
    private val context = BaseApplication.instance
    private const val NAME = "bluetooth_service"
    private const val DEFAULT = true

    fun isEnable(): Boolean =
    EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                BLEManager.isBluetoothEnabled() &&
                context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(NAME, DEFAULT)

    fun setEnable(enable: Boolean) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit {
            putBoolean(NAME, enable)
        }
    }

    fun reset() {
        setEnable(true)
    }
}
