/*
 * Builds introduction pages for a ViewPager by inflating the given layout per position and filling
 * its title, description and image from the matching Introduction. With showStartButton set, the
 * last page shows a button that opens MainActivity and finishes the hosting activity. Without it,
 * every page's button gets a zero bottom margin. Each page view is added on creation, removed on
 * destruction, and also serves as the pager's key.
 */
package tw.welvivel.covid19.activity

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import tw.welvivel.covid19.R

class ViewPagerAdapter(private val baseView: Int, private val introductions: Array<Introduction>,
                       private val activity: Activity, private val showStartButton: Boolean) : PagerAdapter() {

    override fun getCount(): Int {
        return introductions.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val introduction = introductions[position]

        val inflater = LayoutInflater.from(activity)
        val layout = inflater.inflate(baseView, container, false)

        layout.findViewById<TextView>(R.id.textTitle).setText(introduction.title)
        layout.findViewById<TextView>(R.id.textDescription).setText(introduction.description)
        layout.findViewById<ImageView>(R.id.image).setImageResource(introduction.image)

        // count is introductions.size, so with 4 introductions only position 3 shows the button.
        // Finishing the activity means back does not return to the introduction.
        if (showStartButton && position == count - 1) {
            // show start button
            val button = layout.findViewById<Button>(R.id.button)
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                val intent = Intent(activity, MainActivity::class.java)
                activity.startActivity(intent)
                activity.finish()
            }
        }

        if(!showStartButton) {
            val button = layout.findViewById<Button>(R.id.button)
            val layoutParams = button.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = 0
        }

        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        val layout = view as View
        container.removeView(layout)
    }

    /**
     * instantiateItem returns the inflated layout itself as the key, so an identity check is
     * enough to match it.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

}
