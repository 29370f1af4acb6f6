/*
 * Shows the introduction as swipeable pages in a ViewPager with a spring dots indicator, built
 * from a fixed array of three pages. When launched with EXTRA_IS_FIRST_TIME true, the action bar
 * is hidden and the flag is also passed to the pager adapter; otherwise the toolbar's up button
 * leads back.
 */
package tw.welvivel.covid19.activity

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator
import tw.welvivel.covid19.R

class IntroductionActivity : BaseActivity() {
    /**
     * Pages appear in array order: family, privacy, then intro.
     */
    private val introductions = arrayOf(
        Introduction(
            title = R.string.introduction_family_title,
            description = R.string.introduction_family_description,
            image = R.drawable.introduction_family
        ),
        Introduction(
            title = R.string.introduction_privacy_title,
            description = R.string.introduction_privacy_description,
            image = R.drawable.introduction_privacy
        ),
        Introduction(
            title = R.string.introduction_intro_title,
            description = R.string.introduction_intro_description,
            image = R.drawable.introduction_intro
        )
    )

    @Suppress("SpacingBetweenDeclarationsWithAnnotations")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Defaults to false, so a launch without the extra keeps the action bar with its up
        // button.
        val isFirstTime = intent.getBooleanExtra(EXTRA_IS_FIRST_TIME, false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        if (isFirstTime) {
            supportActionBar?.hide()
        }

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = ViewPagerAdapter(R.layout.introduction_page, introductions, this, isFirstTime)
        val dotsIndicator = findViewById<SpringDotsIndicator>(R.id.dotsIndicator)
        dotsIndicator.setViewPager(viewPager)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.no_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Up behaves like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val EXTRA_IS_FIRST_TIME = "EXTRA_IS_FIRST_TIME"
    }
}
