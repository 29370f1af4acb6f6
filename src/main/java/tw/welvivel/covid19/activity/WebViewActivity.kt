/*
 * Shows a web page in a WebView under a toolbar, reading the URL and title from intent extras that
 * the two companion builders set. The client always consumes link clicks and follows them only
 * when navigation is unlocked. An optional accept button is enabled when the page reports reaching
 * its bottom, and on click it returns RESULT_OK to the caller.
 */
package tw.welvivel.covid19.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import tw.welvivel.covid19.R
import tw.welvivel.covid19.wedget.CustomWebView

class WebViewActivity : BaseActivity() {

    companion object {
        const val EXTRA_LABEL = "EXTRA_LABEL"
        const val EXTRA_URL = "EXTRA_URL"
        const val EXTRA_NEED_ACCEPT_BUTTON = "EXTRA_NEED_ACCEPT_BUTTON"
        const val EXTRA_LOCK_URL_NAVIGATE = "EXTRA_LOCK_NAVIGATE"

        /**
         * The accept-button extra is put only when requested. When it is absent, onCreate reads it
         * as false and hides the button.
         */
        fun getPrivacyIntent(context: Context, needAcceptButton: Boolean): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, context.getString(R.string.url_privacy_policy))
            intent.putExtra(EXTRA_LABEL, context.getString(R.string.menu_privacy))
            intent.putExtra(EXTRA_LOCK_URL_NAVIGATE, true)
            if(needAcceptButton) {
                intent.putExtra(EXTRA_NEED_ACCEPT_BUTTON, true)
            }
            return intent
        }

        fun getHowThisWorkIntent(context: Context): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, context.getString(R.string.url_how_this_work))
            intent.putExtra(EXTRA_LABEL, context.getString(R.string.menu_how_this_work))
            intent.putExtra(EXTRA_LOCK_URL_NAVIGATE, true)
            return intent
        }
    }

    /**
     * Read once from the intent in onCreate before the client is attached. The client checks it
     * again on every link click.
     */
    var lockNavigate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        supportActionBar?.title = intent.getStringExtra(EXTRA_LABEL)

        lockNavigate = intent.getBooleanExtra(EXTRA_LOCK_URL_NAVIGATE, false)

        findViewById<CustomWebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Links open inside this view; when navigation is locked they are ignored
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!lockNavigate) {
                    view?.loadUrl(url)
                }
                // Returning true tells the WebView not to load the URL itself, so a locked page
                // stays where it is.
                return true
            }
        }

        findViewById<CustomWebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<CustomWebView>(R.id.webView).loadUrl(intent.getStringExtra(EXTRA_URL))

        findViewById<CustomWebView>(R.id.webView).setOnBottomReachedListener(object: CustomWebView.OnBottomReachedListener {
            override fun onBottomReached(v: View?) {
                // This is the only shown code that enables the button, so whether it starts out
                // usable depends on the layout's initial state.
                findViewById<Button>(R.id.button).isEnabled = true
            }
        }, 10)

        findViewById<Button>(R.id.button).visibility = if(intent.getBooleanExtra(EXTRA_NEED_ACCEPT_BUTTON, false)) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.button).setOnClickListener {
            // Leaving by back or by the up arrow sets no result, so the caller receives Android's
            // default RESULT_CANCELED.
            setResult(Activity.RESULT_OK)
            finish()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.no_item, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like back, so it never reports RESULT_OK.
        onBackPressed()
        return true
    }
}
