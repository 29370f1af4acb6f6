/*
 * Chooses on launch between the introduction and the main screen using UserManager.isFirstTime,
 * then finishes so it does not stay on the back stack.
 */
package tw.welvivel.covid19.activity

import android.content.Intent
import android.os.Bundle
import tw.welvivel.covid19.R
import tw.welvivel.covid19.manager.UserManager

class SplashActivity : BaseActivity() {
    @Suppress("SpacingBetweenDeclarationsWithAnnotations")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window uses AppTheme from the start.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        routeToAppropriatePage()
    }

    private fun routeToAppropriatePage() {
        val isFirstTime = UserManager.isFirstTime
        val intent = Intent(
            this, if (isFirstTime) {
                IntroductionActivity::class.java
            } else {
                MainActivity::class.java
            }
        )
        if (isFirstTime) {
            intent.putExtra(IntroductionActivity.EXTRA_IS_FIRST_TIME, true)
            // Cleared before the introduction opens, so later launches go straight to
            // MainActivity.
            UserManager.isFirstTime = false
        }
        startActivity(intent)
        finish()
    }
}
