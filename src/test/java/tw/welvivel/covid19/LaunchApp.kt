package tw.welvivel.covid19

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.activity.SplashActivity

/**
 * Starts the app as Android would: BaseApplication from the manifest, then the launcher activity,
 * then each activity the app starts, printing each screen's visible texts. Left out of the default
 * test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(app, SplashActivity::class.java)
        while (intent != null) {
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            println("== ${activityClass.simpleName} ${activity.title}")
            printTexts(activity.window.decorView)
            intent = shadowOf(app).nextStartedActivity
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
