/*
 * Tests the tracking switch of ControlActivity under Robolectric. A receiver registered before
 * each test records every control broadcast's enable flag. The answer helpers play Android's part:
 * each checks the pending request code, changes the shadow device state that the answer implies,
 * delivers the result to the activity and runs the main looper. Together they check the switch's
 * starting state, the order of permission, Bluetooth, storing and broadcasting, and what each
 * denial shows.
 */
package tw.welvivel.covid19.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.widget.Switch
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import tw.welvivel.covid19.LOCATION
import tw.welvivel.covid19.R
import tw.welvivel.covid19.adapter
import tw.welvivel.covid19.app
import tw.welvivel.covid19.setDevice

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {
    /**
     * One entry per control broadcast, in order; a broadcast without the extra is recorded as
     * true.
     */
    private val broadcasts = mutableListOf<Boolean>()

    @Before
    fun listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent.getBooleanExtra(ControlActivity.EXTRA_BLE_ENABLE, true)
            }
        }, IntentFilter(ControlActivity.ACTION_BLE_CONTROL_BROADCAST))
    }

    private fun launch() = Robolectric.buildActivity(ControlActivity::class.java).setup().get()

    private fun ControlActivity.switch() = findViewById<View>(R.id.controlBle).findViewById<Switch>(R.id.sw)

    private fun ControlActivity.answerPermission(result: Int) {
        // Fails unless the last permission request used code 1000.
        assertEquals(1000, shadowOf(this).lastRequestedPermission.requestCode)
        // Granted in the shadow as well, so later permission checks by the activity agree with the
        // answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(LOCATION)
        onRequestPermissionsResult(1000, arrayOf(LOCATION), intArrayOf(result))
        ShadowLooper.idleMainLooper()
    }

    private fun ControlActivity.answerBluetooth(result: Int) {
        // Takes the pending request for a result; the Bluetooth enable prompt is expected to carry
        // code 100.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        // Only an OK answer turns the adapter on, as the user's consent would.
        if (result == Activity.RESULT_OK) shadowOf(adapter).setEnabled(true)
        shadowOf(this).receiveResult(request.intent, result, null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun switchShowsStoredSettingAndPermissionAndBluetooth() {
        // Each row turns one condition off in turn; the switch must be on only when all three
        // hold.
        for ((setting, permission, bluetooth) in listOf(
            Triple(true, true, true), Triple(false, true, true), Triple(true, false, true), Triple(true, true, false)
        )) {
            setDevice(permission, bluetooth)
            BluetoothServiceControl.setEnable(setting)
            assertEquals(setting && permission && bluetooth, launch().switch().isChecked)
        }
    }

    @Test
    fun turningOnAsksPermissionThenBluetoothThenStoresAndBroadcastsAndOffStoresFalse() {
        setDevice(permission = false, bluetooth = false)
        BluetoothServiceControl.setEnable(false)
        val activity = launch()
        // Turning the switch on only starts the permission request; nothing is stored or broadcast
        // until both answers come back.
        activity.switch().isChecked = true
        ShadowLooper.idleMainLooper()
        assertTrue(broadcasts.isEmpty())
        activity.answerPermission(PackageManager.PERMISSION_GRANTED)
        assertTrue(broadcasts.isEmpty())
        // The single true broadcast comes only after Bluetooth is granted as well.
        activity.answerBluetooth(Activity.RESULT_OK)
        assertEquals(listOf(true), broadcasts)
        assertTrue(BluetoothServiceControl.isEnable())

        // Turning the switch off needs no prompts and broadcasts false at once.
        activity.switch().isChecked = false
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true, false), broadcasts)
        assertFalse(BluetoothServiceControl.isEnable())
    }

    @Test
    fun denialsShowTheirMessageAndTurnTheSwitchOff() {
        setDevice(permission = false, bluetooth = false)
        BluetoothServiceControl.setEnable(false)
        val activity = launch()
        val message = activity.getString(R.string.permission_need_location)

        activity.switch().isChecked = true
        // Denied once: Android then shows a rationale, so it is not denied for good.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(LOCATION, true)
        // A denial that can still be asked again shows the location message, unchecks the switch
        // and broadcasts false.
        activity.answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        assertFalse(activity.switch().isChecked)
        assertEquals(listOf(false), broadcasts)

        // Denied for good: the app-settings dialog instead of the message.
        activity.switch().isChecked = true
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(LOCATION, false)
        // A permanent denial opens the EasyPermissions settings screen through its holder
        // activity, which is checked by class name.
        activity.answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(
            "pub.devrel.easypermissions.AppSettingsDialogHolderActivity",
            shadowOf(activity).nextStartedActivityForResult.intent.component!!.className
        )
        assertFalse(activity.switch().isChecked)

        // Granting the permission but refusing Bluetooth shows the Bluetooth message and leaves
        // tracking stored off.
        activity.switch().isChecked = true
        activity.answerPermission(PackageManager.PERMISSION_GRANTED)
        activity.answerBluetooth(Activity.RESULT_CANCELED)
        assertEquals(activity.getString(R.string.need_user_turn_on_bluetooth), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.switch().isChecked)
        assertFalse(BluetoothServiceControl.isEnable())
    }

    @Test
    fun cancelBroadcastTurnsTheSwitchOff() {
        setDevice(permission = true, bluetooth = true)
        BluetoothServiceControl.setEnable(true)
        val activity = launch()
        assertTrue(activity.switch().isChecked)
        // The stored setting is turned off before the cancel broadcast, so the switch is expected
        // to follow the stored value once the broadcast is handled.
        BluetoothServiceControl.setEnable(false)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ControlActivity.ACTION_BLE_SERVICE_BROADCAST_CANCEL))
        ShadowLooper.idleMainLooper()
        assertFalse(activity.switch().isChecked)
    }
}
