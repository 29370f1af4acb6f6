/*
 * Routes runtime permission answers for every screen to EasyPermissions, so screens only implement
 * its callbacks.
 */
package tw.welvivel.covid19.activity

import androidx.appcompat.app.AppCompatActivity
import pub.devrel.easypermissions.EasyPermissions

/**
 * Common base of the app's screens. Hands permission results on to EasyPermissions, which calls
 * the screen's PermissionCallbacks.
 */
open class BaseActivity : AppCompatActivity() {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passing this makes the receiving screen the target of the granted and denied callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
