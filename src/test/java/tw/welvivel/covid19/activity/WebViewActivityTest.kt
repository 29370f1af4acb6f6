/*
 * Robolectric tests of the screen that shows a web page. One test opens it the way the main menu
 * does and checks the page, the title and that links stay on that page. The other builds it from
 * the privacy intent that asks for acceptance and checks the accept button and the result it
 * returns. Each test takes the intent the app fired and builds its own WebViewActivity from it, so
 * the screen runs apart from the activity that started it.
 */
package tw.welvivel.covid19.activity

import android.app.Activity
import android.view.View
import android.widget.Button
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tw.welvivel.covid19.R
import tw.welvivel.covid19.app
import tw.welvivel.covid19.wedget.CustomWebView

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Test
    fun menuPagesLoadTheirPageWithLockedNavigationAndNoButton() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each triple holds a menu item id, the expected toolbar title string and the expected URL
        // string, so both menu pages are checked the same way.
        for ((item, label, url) in listOf(
            Triple(R.id.action_how_this_work, R.string.menu_how_this_work, R.string.url_how_this_work),
            Triple(R.id.action_privacy, R.string.menu_privacy, R.string.url_privacy_policy)
        )) {
            shadowOf(main).clickMenuItem(item)
            // Started intents queue up on the application shadow, and this drains them until it
            // reaches a WebViewActivity intent, which skips any other screen the main activity
            // launched. generateSequence ends at the first null, so first throws
            // NoSuchElementException if no such intent was started.
            val intent = generateSequence { shadowOf(app).nextStartedActivity }
                .first { it.component?.className == WebViewActivity::class.java.name }
            val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            val web = activity.findViewById<CustomWebView>(R.id.webView)
            assertEquals(app.getString(label), activity.supportActionBar!!.title)
            assertEquals(app.getString(url), shadowOf(web).lastLoadedUrl)
            assertTrue(web.settings.javaScriptEnabled)
            // The client returns true for a foreign link, which means it handles the request
            // itself. The next assertion shows the loaded URL is unchanged, so links can't move
            // the view away from its page.
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.org/"))
            assertEquals(app.getString(url), shadowOf(web).lastLoadedUrl)
            assertEquals(View.GONE, activity.findViewById<Button>(R.id.button).visibility)
        }
    }

    @Test
    fun privacyAcceptButtonIsEnabledAtTheBottomAndOnlyItReturnsOk() {
        // Passing true asks for the accept variant. The button is shown but stays disabled until
        // the web view is scrolled.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, WebViewActivity.getPrivacyIntent(app, true)).setup().get()
        val button = activity.findViewById<Button>(R.id.button)
        assertEquals(View.VISIBLE, button.visibility)
        assertFalse(button.isEnabled)
        activity.findViewById<CustomWebView>(R.id.webView).scrollTo(0, 100)
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        val leaving = Robolectric.buildActivity(WebViewActivity::class.java, WebViewActivity.getPrivacyIntent(app, true)).setup().get()
        // Leaving by the up arrow instead of the button must report RESULT_CANCELED, so the caller
        // can tell acceptance from dismissal.
        leaving.onSupportNavigateUp()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(leaving).resultCode)
    }
}
