/*
 * Shows one switch that turns the Bluetooth service on or off. Turning it on first passes the
 * location-permission and Bluetooth-enable checks, and only then is the choice saved through
 * BluetoothServiceControl and announced by a local broadcast carrying the new state. Permission
 * callbacks and the Bluetooth-enable result re-enter the same check, and a refusal resets the
 * switch. While started, the activity listens for a cancel broadcast and re-reads the stored state
 * into the switch.
 */
package tw.welvivel.covid19.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import tw.welvivel.covid19.BaseApplication
import tw.welvivel.covid19.R
import tw.welvivel.covid19.bluetooth.BLEManager
import tw.welvivel.covid19.helper.PermissionUtils
import tw.welvivel.covid19.helper.RequestCode

class ControlActivity : BaseActivity(),
    EasyPermissions.PermissionCallbacks {

    /**
     * Triggered by ACTION_BLE_SERVICE_BROADCAST_CANCEL; the switch is refreshed from stored state,
     * not from the intent's contents.
     */
    private val trackingCancelBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateUI()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val bgControl = findViewById<View>(R.id.controlBle)
        bgControl.findViewById<TextView>(R.id.text).setText(R.string.control_ble)
        // Setting isChecked in code also reaches this listener when the state changes, so updateUI
        // turning it on re-runs the checks, and the refusal paths turning it off store false.
        bgControl.findViewById<Switch>(R.id.sw).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                turnOnBluetoothServiceConditionally()
            else
                onBluetoothServiceControlChanged(false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so cancel broadcasts are handled only while
        // started; updateUI then picks up any change made while stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            trackingCancelBroadcastReceiver,
            IntentFilter(ACTION_BLE_SERVICE_BROADCAST_CANCEL)
        )
        updateUI()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(trackingCancelBroadcastReceiver)
        super.onStop()
    }

    private fun updateUI() {
        val bgControl = findViewById<View>(R.id.controlBle)
        bgControl.findViewById<Switch>(R.id.sw).isChecked = BluetoothServiceControl.isEnable()
    }

    /**
     * Saves true only when both helpers return false; because of the short-circuit, Bluetooth is
     * asked about only once the location helper returns false.
     */
    private fun turnOnBluetoothServiceConditionally() {
        if (!PermissionUtils.askLocationPermissionIfNeeded(this) &&
            !BLEManager.askTurnOnBluetoothIfNeeded(this)) {
            onBluetoothServiceControlChanged(true)
        }
    }

    /**
     * Persists first, then broadcasts ACTION_BLE_CONTROL_BROADCAST with EXTRA_BLE_ENABLE, so a
     * receiver that reads BluetoothServiceControl already sees the new value.
     */
    private fun onBluetoothServiceControlChanged(enable: Boolean) {
        BluetoothServiceControl.setEnable(enable)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
            Intent(ACTION_BLE_CONTROL_BROADCAST)
                .putExtra(EXTRA_BLE_ENABLE, enable)
        )
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A permanent denial can only be undone in system settings, hence the settings dialog;
        // otherwise a short toast explains why location is needed.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(getString(R.string.permission_request_title))
                .setRationale(getString(R.string.permission_need_location))
                .build().show()
        } else {
            Toast.makeText(this, getString(R.string.permission_need_location), Toast.LENGTH_SHORT).show()
        }
        // Unchecking here also runs the switch listener, which stores false and broadcasts it.
        val bgControl = findViewById<View>(R.id.controlBle)
        bgControl.findViewById<Switch>(R.id.sw).isChecked = false
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Re-enters the check so the Bluetooth-enable request can follow the granted permission.
        turnOnBluetoothServiceConditionally()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the Bluetooth-enable request is handled here; every result still reaches super
        // afterwards.
        if (requestCode == RequestCode.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                turnOnBluetoothServiceConditionally()
            } else {
                Toast.makeText(this, getString(R.string.need_user_turn_on_bluetooth), Toast.LENGTH_SHORT).show()
                val bgControl = findViewById<View>(R.id.controlBle)
                bgControl.findViewById<Switch>(R.id.sw).isChecked = false
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.no_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        /**
         * Read at class initialisation from BaseApplication.instance, so the action and extra
         * names below are prefixed with the app's package name.
         */
        private val PACKAGE_NAME = BaseApplication.instance.packageName
        internal val ACTION_BLE_CONTROL_BROADCAST = "$PACKAGE_NAME.action.BLE_CONTROL_BROADCAST"
        internal val ACTION_BLE_SERVICE_BROADCAST_CANCEL = "$PACKAGE_NAME.action.BLE_SERVICE_BROADCAST_CANCEL"
        internal val EXTRA_BLE_ENABLE = "$PACKAGE_NAME.extra.BLE_ENABLE"
    }
}
