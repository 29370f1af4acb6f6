/*
 * MainActivity shows the user's contact-risk status and switches Bluetooth tracking on or off.
 * onCreate binds BluetoothService, and each connection calls startBluetoothServiceConditionally.
 * That method checks the location permission, then Bluetooth, then the saved setting, and either
 * subscribes the service or stops it. updateStatusUI shows a busy animation and observes
 * DataBaseManager.getContactStatus through a StatusObserver, which can hold the result back so the
 * animation lasts at least a second. The permission and enable-Bluetooth callbacks re-enter the
 * start path, and the fields bluetoothService and bluetoothServiceBound carry the binding state
 * between these callbacks.
 */
package tw.welvivel.covid19.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.UpdateFrom

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_main.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import tw.welvivel.covid19.R
import tw.welvivel.covid19.bluetooth.BLEManager
import tw.welvivel.covid19.bluetooth.BluetoothService
import tw.welvivel.covid19.helper.Log
import tw.welvivel.covid19.helper.PermissionUtils
import tw.welvivel.covid19.helper.RequestCode
import tw.welvivel.covid19.manager.ContactStatus
import tw.welvivel.covid19.manager.DataBaseManager
import tw.welvivel.covid19.manager.InfectedKeyDownloadManager
import tw.welvivel.covid19.manager.RiskStatus
import tw.welvivel.covid19.manager.UserManager

/**
 * onPermissionsGranted and onPermissionsDenied below implement the EasyPermissions callback
 * interface.
 */
class MainActivity : BaseActivity(),
    EasyPermissions.PermissionCallbacks {

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected. It is null until the
     * asynchronous bind completes, so every call through it uses ?. and does nothing before then.
     */
    private var bluetoothService: BluetoothService? = null
    /**
     * Taken from bindService's return value in onCreate and set again on connect. It is not
     * cleared on disconnect, because the binding stays registered and onDestroy must still unbind.
     */
    private var bluetoothServiceBound = false


    private val bluetoothServiceConnection = object : ServiceConnection {
        // The cast assumes the service hands back a BluetoothService.LocalBinder and throws
        // ClassCastException for any other binder. Passing true makes the start path honour the
        // saved setting, so a user who switched tracking off stays off.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            bluetoothService = (service as BluetoothService.LocalBinder).service
            bluetoothServiceBound = true

            //try to start bluetooth
            startBluetoothServiceConditionally(true)
        }

        // Only the reference is dropped; with BIND_AUTO_CREATE the binding remains, and
        // onServiceConnected runs again if the service comes back.
        override fun onServiceDisconnected(name: ComponentName) {
            bluetoothService = null
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it reacts to control broadcasts even
     * while the activity is stopped. A missing extra defaults to true, which takes the start path,
     * and that path still checks the saved setting.
     */
    private val trackingBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val enable = intent.getBooleanExtra(ControlActivity.EXTRA_BLE_ENABLE, true)
            if (enable) {
                startBluetoothServiceConditionally(true)
            } else {
                stopBluetoothService()
            }
        }
    }

    /**
     * Registered only between onStart and onStop, so it refreshes the status without the
     * one-second minimum only while the activity is visible.
     */
    private val trackingCancelBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateStatusUI(false)
        }
    }

    /**
     * The layout must be set before setupButton because the synthetic view properties resolve
     * against it. The bind is asynchronous, and the service reference arrives later in
     * onServiceConnected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setupButton()
        setupAppUpdater()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                trackingBroadcastReceiver,
                IntentFilter(ControlActivity.ACTION_BLE_CONTROL_BROADCAST)
            )

        // bind bluetooth service
        Intent(this, BluetoothService::class.java).also { intent ->
            bluetoothServiceBound = bindService(intent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                trackingCancelBroadcastReceiver,
                IntentFilter(ControlActivity.ACTION_BLE_SERVICE_BROADCAST_CANCEL)
            )
        // Re-queries the contact status each time the activity becomes visible.
        updateStatusUI()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(trackingCancelBroadcastReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        // unbindService throws for a connection that is not registered, so the flag, set once
        // bindService succeeds and kept through a disconnect, guards it.
        if (bluetoothServiceBound) {
            unbindService(bluetoothServiceConnection)
            bluetoothServiceBound = false
        }
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(trackingBroadcastReceiver)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // The logout item is inflated from the menu resource but hidden here.
        menu?.findItem(R.id.action_logout)?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each handled id returns true to consume the selection; unknown ids fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_about -> {
                val intent = Intent(this, IntroductionActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_upload -> {
                showUploadConfirmDialog()
                true
            }
            R.id.action_how_this_work -> {
                val intent = WebViewActivity.getHowThisWorkIntent(this)
                startActivity(intent)
                true
            }
            R.id.action_privacy -> {
                val intent = WebViewActivity.getPrivacyIntent(this, false)
                startActivity(intent)
                true
            }
            R.id.action_control -> {
                val intent = Intent(this, ControlActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_logout -> {
                logoutAccount()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The button labelled yes is set as the negative button and opens UploadActivity; the one
     * labelled no only dismisses the dialog.
     */
    private fun showUploadConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.upload_confirm_title)
            .setMessage(R.string.upload_confirm_message)
            .setPositiveButton(R.string.no) { _, _ -> }
            .setNegativeButton(R.string.yes) { _, _ ->
                val intent = Intent(this, UploadActivity::class.java)
                startActivity(intent)
            }
            .create()
            .show()
    }

    /**
     * User info, the database and the service-control state are cleared before SplashActivity
     * starts, and finish() removes this activity so Back cannot return to the cleared screen.
     */
    private fun logoutAccount() {
        UserManager.clearUserInfo()
        DataBaseManager.clearAllData()
        BluetoothServiceControl.reset()
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    private val TAG = "MainActivity"


    /**
     * Example: with checkUserSetting = false (button, permission or Bluetooth retry), a held
     * permission and Bluetooth on, the service starts even if the saved setting was off. With true
     * and the setting off, the else branch stops it.
     */
    private fun startBluetoothServiceConditionally(checkUserSetting: Boolean = false) {
        // The checks short-circuit in order: location permission first, then the Bluetooth prompt
        // only once permission is held, then the saved setting. A true result from either helper
        // stops the service here. The retry comes from onPermissionsGranted
        // (REQUEST_PERMISSION_LOCATION) or onActivityResult (REQUEST_ENABLE_BT).
        if (!PermissionUtils.askLocationPermissionIfNeeded(this) &&
            !BLEManager.askTurnOnBluetoothIfNeeded(this) && (!checkUserSetting || BluetoothServiceControl.isEnable())
        ) {
            // The enabled flag is stored before subscribing. If the service is not yet bound, only
            // an error is logged; the later onServiceConnected retry finds the flag on and
            // subscribes.
            BluetoothServiceControl.setEnable(true)
            updateStatusUI(false)
            bluetoothService?.subscribeToBluetoothService() ?: Log.e(TAG, "Service Not Bound")
        } else {
            // Also reached when a permission or Bluetooth prompt was just shown, so tracking stays
            // stopped until the matching callback retries.
            stopBluetoothService()
        }
    }

    /**
     * Leaves BluetoothServiceControl's enabled flag unchanged; only the subscription is dropped
     * and the status view refreshed.
     */
    private fun stopBluetoothService() {
        updateStatusUI(false)
        bluetoothService?.unsubscribeToBluetoothService()
    }

    /**
     * Formats lastUpdateDate as year.month.day hour:minute in the default time zone. A null date
     * shows the "none" string instead.
     */
    private fun updateLastUpdateTimeString() {
        val updatedAt = UserManager.lastUpdateDate?.run {
            val timeFormat = SimpleDateFormat("yyyy.MM.dd HH:mm")
            timeFormat.format(this)
        }
        if (updatedAt != null) {
            textLastScanTime.text = resources.getString(R.string.last_update_time, updatedAt)
        } else {
            textLastScanTime.setText(R.string.last_update_time_none)
        }
    }

    private fun setupButton() {
        // When tracking is on, the status refreshes with the one-second minimum and a key download
        // may start. When it is off, a tap tries to start the service without consulting the saved
        // setting.
        buttonScan.setOnClickListener {
            if (BluetoothServiceControl.isEnable()) {
                updateStatusUI(true)
                // forceDownload = false leaves the download manager to decide whether a download is
                // needed.
                InfectedKeyDownloadManager.downloadKeyListIfNeeded(forceDownload = false)
            } else {
                startBluetoothServiceConditionally()
            }
        }

        // The debug button is hidden, yet its listener is still attached.
        buttonDebug.visibility = View.GONE
        buttonDebug.setOnClickListener {
            updateStatusUI()
        }
    }

    /**
     * atLeastOneSecond is passed to StatusObserver, which decides whether the render is delayed.
     */
    private fun updateStatusUI(atLeastOneSecond: Boolean = false) {

        val setTextColor: (Int) -> Unit = {
            textRiskTitle.setTextColor(it)
            textRiskCount.setTextColor(it)
            textRiskBrief.setTextColor(it)
            textRiskDetail.setTextColor(it)
        }
        val setNormalColor = {
            setTextColor(ContextCompat.getColor(this, R.color.text_risk_low))
            textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_low)
        }
        val setRiskyColor = {
            setTextColor(ContextCompat.getColor(this, R.color.text_risk_medium))
            textRiskBrief.setBackgroundResource(R.drawable.background_text_risk_medium)
        }

        // Example: keyCount 0 with isRisky true maps to UNKNOWN, because the count check comes
        // first. keyCount 3 with isRisky false maps to NORMAL and shows "3".
        val updateUI: (status: ContactStatus) -> Unit = {
            val riskStatus = when {

                // For single model, no key there is same as unknown
                it.keyCount == 0 -> RiskStatus.UNKNOWN
                it.isRisky -> RiskStatus.RISKY
                else -> RiskStatus.NORMAL
            }
            when (riskStatus) {
                RiskStatus.UNKNOWN -> {
                    textMainTitle.text = getString(R.string.main_title_unknown)
                    textRiskTitle.text = getString(R.string.contact_count_unknown)
                    textRiskCount.visibility = View.GONE
                    textRiskBrief.setText(R.string.risk_brief_normal)
                    textRiskDetail.setText(R.string.risk_detail_normal)
                    setNormalColor()
                }
                RiskStatus.NORMAL -> {
                    textMainTitle.text = getString(R.string.main_title)
                    textRiskTitle.text = it.keyCount.toString()
                    textRiskCount.visibility = View.VISIBLE
                    textRiskBrief.setText(R.string.risk_brief_normal)
                    textRiskDetail.setText(R.string.risk_detail_normal)
                    setNormalColor()
                }

                RiskStatus.RISKY -> {
                    textMainTitle.text = getString(R.string.main_title)
                    textRiskTitle.text = it.keyCount.toString()
                    textRiskCount.visibility = View.VISIBLE
                    textRiskBrief.setText(R.string.risk_brief_risky)
                    textRiskDetail.setText(R.string.risk_detail_risky)
                    setRiskyColor()
                }
            }

            if (!BluetoothServiceControl.isEnable()) {
                textRiskBrief.setText(R.string.risk_brief_unknown)
                textRiskDetail.setText(R.string.risk_detail_unknown)
                setNormalColor()
            } else {
                UserManager.lastUpdateDate = Date()
                updateLastUpdateTimeString()
            }
            hideAnimation()
        }

        showAnimation()
        val now = Date()
        // Observing with this activity as lifecycle owner limits delivery to the started state and
        // removes the observer on destroy. now is taken before observe, so the measured delay
        // includes the query.
        DataBaseManager.getContactStatus().observe(this, StatusObserver(now, atLeastOneSecond, updateUI))
    }

    /**
     * Checks Google Play for a newer version and reports the result in a snackbar.
     */
    private fun setupAppUpdater() {
        appUpdater = AppUpdater(this)
            .setDisplay(Display.SNACKBAR)
            .setContentOnUpdateAvailable(getString(R.string.app_new_update))
            .setContentOnUpdateNotAvailable(getString(R.string.app_no_update))
            .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
        appUpdater.start()
    }

    /**
     * Assigned in setupAppUpdater from onCreate; a read before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appUpdater: AppUpdater

    private fun showAnimation() {
        // The scan button stays disabled while the animation shows, so repeated taps cannot queue
        // refreshes; hideAnimation re-enables it.
        this.buttonScan.isEnabled = false
        layoutAnimation.visibility = View.VISIBLE
    }

    private fun hideAnimation() {
        layoutAnimation.visibility = View.INVISIBLE
        this.buttonScan.isEnabled = true
    }

    /**
     * The location request gets its own message. If any permission was permanently denied, the
     * user is sent to the app settings dialog; otherwise a toast shows the message.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        val allowMessage = when (requestCode) {
            RequestCode.REQUEST_PERMISSION_LOCATION -> getString(R.string.permission_need_location)
            else -> getString(R.string.permission_rationale)
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setTitle(getString(R.string.permission_request_title))
                .setRationale(allowMessage)
                .build()
                .show()
        } else {
            Toast.makeText(this, allowMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * start is the moment updateStatusUI asked for the status and serves as the reference for the
     * minimum animation time.
     */
    private class StatusObserver(
        private val start: Date,
        private val atLeastOneSecond: Boolean,
        private val updateUI: (status: ContactStatus) -> Unit
    ) :
        Observer<ContactStatus> {

        override fun onChanged(status: ContactStatus) {
            val end = Date().time
            val delay = end - start.time
            // if caller is button click, keep the animation for at least one second
            // Example: the status arrives 300 ms after the call, so the update is posted 700 ms
            // later and the animation stays up for about one second in total.
            if (atLeastOneSecond && delay < 1000) {
                // The no-argument Handler uses the current thread's looper, which is the main
                // thread when LiveData delivers, so updateUI runs on the UI thread after 1 to 1000
                // ms.
                Handler().postDelayed(
                    { updateUI(status) },
                    1000 - delay
                )
            } else {
                updateUI(status)
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Only the location request is retried, with checkUserSetting false, so granting
        // permission starts tracking even if the saved setting was off.
        if (requestCode == RequestCode.REQUEST_PERMISSION_LOCATION) {

            startBluetoothServiceConditionally()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCode.REQUEST_ENABLE_BT -> {
                // A refusal only shows a toast; the service was already stopped when the prompt
                // was raised.
                if (resultCode == Activity.RESULT_OK) {
                    startBluetoothServiceConditionally()
                } else
                    Toast.makeText(this, getString(R.string.need_user_turn_on_bluetooth), Toast.LENGTH_SHORT).show()
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
