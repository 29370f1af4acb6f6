package tw.welvivel.covid19.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Common base of the app's screens.
 */
open class BaseActivity : AppCompatActivity()
