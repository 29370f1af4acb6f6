/*
 * Asks for fine location permission through EasyPermissions when it is missing, and tells the
 * caller whether a request was started so it can wait for the answer.
 */
package tw.welvivel.covid19.helper

import android.Manifest
import android.app.Activity
import android.os.Build

import pub.devrel.easypermissions.EasyPermissions

import tw.welvivel.covid19.R

object PermissionUtils {
    fun askLocationPermissionIfNeeded(activity: Activity) : Boolean{
        return askPermissionIfNeeded(
            activity,
            activity.getString(R.string.permission_need_location),
            RequestCode.REQUEST_PERMISSION_LOCATION,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    // Returns true when a permission request was started.
    private fun askPermissionIfNeeded(
        activity: Activity,
        rationale: String,
        requestCode: Int,
        perms: Array<String>
    ) : Boolean{
        // Below API 23 permissions are granted at install time, so no request is made and false is
        // returned.
        if (Build.VERSION.SDK_INT >= 23) {
            if(!EasyPermissions.hasPermissions(activity, *perms)) {
                // The answer comes back through the activity's permission callback, tagged with
                // requestCode.
                EasyPermissions.requestPermissions(
                    activity,
                    rationale,
                    requestCode,
                    *perms)
                return true
            } else {
                return false
            }
        }
        return false
    }
}
