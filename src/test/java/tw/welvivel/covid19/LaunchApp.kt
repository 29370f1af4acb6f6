/*
 * Walks the app screen by screen. launch builds each activity from the current intent, lets the
 * main looper run, and prints the activity's title and visible texts. It then takes the next
 * intent the app started, or, when a scripted run is asked for, the intent that act produces. The
 * walk ends once neither gives an intent.
 */
package tw.welvivel.covid19

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import tw.welvivel.covid19.activity.IntroductionActivity
import tw.welvivel.covid19.activity.MainActivity
import tw.welvivel.covid19.activity.SplashActivity
import tw.welvivel.covid19.activity.UploadActivity
import tw.welvivel.covid19.bluetooth.BLEManager
import tw.welvivel.covid19.manager.UserManager

/**
 * Starts the app as Android would: BaseApplication from the manifest, then the launcher activity,
 * then each activity the app starts, printing each screen's visible texts. Left out of the default
 * test run; README.md gives the command. With launch.tracking=true the device grants location and
 * has Bluetooth on, a nearby phone reads our key and the first download is awaited; with
 * launch.passCode the user taps Start, then uploads the keys with that pass code.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private val tracking = System.getProperty("launch.tracking") == "true"
    private val passCode: String? = System.getProperty("launch.passCode")

    @Test
    fun launch() {
        // Set before any activity is built, so the first screens already see the permission
        // granted and Bluetooth on.
        if (tracking) setDevice(permission = true, bluetooth = true)
        var intent: Intent? = Intent(app, SplashActivity::class.java)
        while (intent != null) {
            // The intent names the class only by string, so the class is loaded and checked to be
            // an Activity before Robolectric builds it.
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            // setup runs create, start, post-create, resume and visible, so the screen is fully
            // shown before its texts are read.
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            // The app's background work (the contact status) has a moment to arrive.
            repeat(5) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            println("== ${activityClass.simpleName} ${activity.title}")
            printTexts(activity.window.decorView)
            intent = next() ?: if (tracking || passCode != null) act(activity) else null
        }
    }

    /**
     * Takes started intents one by one until one targets this package; others, including those
     * with no component, are dropped.
     */
    private fun next(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.component?.packageName == app.packageName }

    /** What the user, or the world around the phone, does on this screen. */
    private fun act(activity: Activity): Intent? {
        when (activity) {
            is IntroductionActivity -> {
                val adapter = activity.findViewById<ViewPager>(R.id.viewPager).adapter!!
                // The pager makes its pages on demand, so the last page is built into a throwaway
                // parent to reach its start button.
                val lastPage = adapter.instantiateItem(FrameLayout(activity), adapter.count - 1) as View
                lastPage.findViewById<Button>(R.id.button).performClick()
            }
            is MainActivity -> {
                if (tracking) {
                    readOurKeyAsANearbyPhone()
                    // Waits until UserManager records a finished download; idleUntil fails the run
                    // after its retries.
                    idleUntil { UserManager.lastDownloadDate != null }
                    println("  (downloaded infected keys: ${rows("SELECT key FROM InfectedKey")})")
                }
                passCode ?: return null
                shadowOf(activity).clickMenuItem(R.id.action_upload)
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                // Runs the work the negative button posted, so any activity it starts is recorded
                // before next is read.
                ShadowLooper.idleMainLooper()
            }
            is UploadActivity -> {
                // Cleared first so the wait below sees only the toast from this upload.
                ShadowToast.reset()
                activity.findViewById<EditText>(R.id.editPassCode).setText(passCode)
                activity.findViewById<Button>(R.id.buttonUpload).performClick()
                idleUntil { ShadowToast.getLatestToast() != null }
                println("  (toast: ${ShadowToast.getTextOfLatestToast()})")
                // The upload screen is the last step, so nothing further is followed.
                return null
            }
        }
        return next()
    }

    private fun readOurKeyAsANearbyPhone() {
        val server = BLEManager.field<Any>("server").field<BluetoothGattServer>("bluetoothGattServer")
        val key = UUID.fromString("000A11AB-0000-4857-8BD5-00434F564944")
        // Calls the server's read callback as a remote device would; request id 1 and offset 0 ask
        // for the value from its start.
        shadowOf(server).gattServerCallback.onCharacteristicReadRequest(
            adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), 1, 0, BluetoothGattCharacteristic(key, 0, 0)
        )
    }

    private fun printTexts(view: View) {
        // Hidden views and views clipped fully off screen are skipped, together with all their
        // children.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
