/*
 * Checks the introduction flow under Robolectric: how SplashActivity routes first and later
 * launches, the pages the pager's adapter builds, and which mode shows the start button. Started
 * activities are taken from the shadow application's queue one per call, so each check uses up
 * exactly the intent it expects.
 */
package tw.welvivel.covid19.activity

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.R
import tw.welvivel.covid19.manager.UserManager

@RunWith(RobolectricTestRunner::class)
class IntroductionTest {
    /**
     * A getter, so each test gets the Application that Robolectric made for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Takes the oldest started intent and fails at once if nothing was started.
     */
    private fun startedActivity(): Intent = shadowOf(app).nextStartedActivity

    /** Each page of the introduction, as the pager's adapter makes it. */
    private fun pages(activity: IntroductionActivity): List<View> {
        val adapter = activity.findViewById<ViewPager>(R.id.viewPager).adapter!!
        // Pages are built through the adapter into detached parents, so every page can be
        // inspected, not only the pages the pager has shown.
        return (0 until adapter.count).map { adapter.instantiateItem(FrameLayout(activity), it) as View }
    }

    @Test
    fun firstLaunchRoutesToIntroductionThenLaterLaunchesToMain() {
        // Forces the first-launch path, whatever an earlier test stored.
        UserManager.isFirstTime = true
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val intro = startedActivity()
        assertEquals(IntroductionActivity::class.java.name, intro.component!!.className)
        assertTrue(intro.getBooleanExtra(IntroductionActivity.EXTRA_IS_FIRST_TIME, false))
        // The splash clears the flag, so the second splash below routes to the main screen.
        assertFalse(UserManager.isFirstTime)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun firstLaunchShowsThreePagesAndTheLastPageStartButtonOpensMain() {
        val intent = Intent(app, IntroductionActivity::class.java)
            .putExtra(IntroductionActivity.EXTRA_IS_FIRST_TIME, true)
        val activity = Robolectric.buildActivity(IntroductionActivity::class.java, intent).setup().get()
        val pages = pages(activity)
        assertEquals(
            listOf(R.string.introduction_family_title, R.string.introduction_privacy_title, R.string.introduction_intro_title)
                .map { activity.getString(it) },
            pages.map { it.findViewById<TextView>(R.id.textTitle).text.toString() }
        )
        // Only the last page offers the start button on a first launch.
        assertEquals(
            listOf(View.GONE, View.GONE, View.VISIBLE),
            pages.map { it.findViewById<Button>(R.id.button).visibility }
        )
        pages.last().findViewById<Button>(R.id.button).performClick()
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutShowsNoStartButtonAndUpReturns() {
        // Without the first-time extra the screen acts as an about page, and no page has a start
        // button.
        val activity = Robolectric.buildActivity(IntroductionActivity::class.java).setup().get()
        assertTrue(pages(activity).all { it.findViewById<Button>(R.id.button).visibility == View.GONE })
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }
}
