/*
 * Checks in onScrollChanged whether the visible window has reached the end of the page, within a
 * set tolerance, and then notifies the registered listener.
 */
package tw.welvivel.covid19.wedget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView

/**
 * A WebView that tells its listener when the page has been scrolled to its bottom.
 */
class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface OnBottomReachedListener {
        fun onBottomReached(v: View?)
    }

    private var onBottomReachedListener: OnBottomReachedListener? = null
    private var allowedDifference = 0

    /**
     * allowedDifference: how many pixels above the content's bottom still count as the bottom.
     */
    fun setOnBottomReachedListener(listener: OnBottomReachedListener?, allowedDifference: Int) {
        onBottomReachedListener = listener
        this.allowedDifference = allowedDifference
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Content height times scale gives the bottom in view pixels. For example, 2000 at scale
        // 1.5 is 3000, so with t 2400 and height 590 the gap is 10, and a tolerance of 10 fires
        // the listener.
        val contentBottom = (contentHeight * scale).toInt()
        if (contentBottom - (t + height) <= allowedDifference) {
            onBottomReachedListener?.onBottomReached(this)
        }
    }
}
