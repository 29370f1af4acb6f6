// Stand-in for the Kotlin Android Extensions synthetic views of activity_main: the served compiler
// plugin no longer runs, so each view MainActivity uses is looked up with findViewById.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import tw.welvivel.covid19.R

/**
 * Every access calls findViewById anew; the Kotlin Android Extensions synthetic properties cache
 * the views they find, per activity.
 */
val Activity.textMainTitle: TextView get() = findViewById(R.id.textMainTitle)
val Activity.textRiskTitle: TextView get() = findViewById(R.id.textRiskTitle)
val Activity.textRiskCount: TextView get() = findViewById(R.id.textRiskCount)
val Activity.textRiskBrief: TextView get() = findViewById(R.id.textRiskBrief)
val Activity.textRiskDetail: TextView get() = findViewById(R.id.textRiskDetail)
val Activity.textLastScanTime: TextView get() = findViewById(R.id.textLastScanTime)
val Activity.buttonScan: Button get() = findViewById(R.id.buttonScan)
val Activity.buttonDebug: Button get() = findViewById(R.id.buttonDebug)
val Activity.layoutAnimation: View get() = findViewById(R.id.layoutAnimation)
